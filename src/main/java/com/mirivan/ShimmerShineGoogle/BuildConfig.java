package com.mirivan.ShimmerShineGoogle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
