package com.peltabex.unityplugin;

// Mirrors the value provided in com.mirivan.ShimmerShineGoogle.Manifest.
// It's a Look-A-Like interface.

public final class Manifest {
    /**
     * Nothing ties this string to the other one, so change both together.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mirivan.ShimmerShineGoogle.permission.C2D_MESSAGE";
    }
}
