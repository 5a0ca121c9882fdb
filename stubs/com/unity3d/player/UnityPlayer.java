// Stand-in for the Unity engine's player view: not the engine, only what this project's code calls.
// UnitySendMessage writes the message to the log, tag "Unity", as gameObject.method(arg).
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
    }
}
