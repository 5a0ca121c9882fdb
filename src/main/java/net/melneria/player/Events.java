/*
 * Relays MainActivity lifecycle calls to the Config lifecycle collector, the bridge's dialog
 * cancel and the phone-call listener; onDestroy and onStop do nothing.
 */
package net.melneria.player;

import com.adobe.mobile.Config;

import net.melneria.unityandroidnative.UnityAndroidBridge;

public class Events {
    public static void onCreate() {
        // Needs MainActivity's static instance to be set already.
        Config.setContext(MainActivity.getInstance());
        PhoneStateEventListener.linkPhoneEventsToApplicationPause();
    }

    public static void onPause() {
        UnityAndroidBridge.onApplicationPause();

        Config.pauseCollectingLifecycleData();
    }
    public static void onResume() {
        Config.collectLifecycleData();
    }
    public static void onDestroy() {}
    public static void onStop() {}
}
