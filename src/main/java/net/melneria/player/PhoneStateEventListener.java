/*
 * Pauses and resumes MainActivity around incoming calls by listening to call state from the
 * telephony service. linkPhoneEventsToApplicationPause, called from Events.onCreate, registers one
 * shared listener, and later calls only log. The listener remembers whether a ring was seen, so
 * each ring causes one pause and the following return to idle causes one resume.
 */
package net.melneria.player;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateEventListener extends PhoneStateListener {
    /**
     * Assigned before registration, so it stays set even if registration throws and the link is
     * not tried again.
     */
    private static PhoneStateEventListener instance = null;
    private boolean isRecievingCall = false;

    public static void linkPhoneEventsToApplicationPause() {
        if ( instance != null ) {
            Log.d("PhoneStateEventListener", "Debug: Cannot link events, phone listener already active.");
            return;
        }

        // Setup the phone call listener event so we can catch an interruption re-entering the app
        try {
            instance = new PhoneStateEventListener();
            TelephonyManager telephonyManager = (TelephonyManager) MainActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
        } catch ( Exception e ) {
            Log.e("PhoneStateEventListener", "Exception: " + e.toString());
        }
    }

    public static PhoneStateEventListener getInstance() {
        return instance;
    }

    // TODO: Is it a better idea to call unitys onApplicationPause() instead?
    @Override
    public void onCallStateChanged(int state, String incomingCallNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                if ( isRecievingCall ) {
                    // Calls the activity's onResume directly, which also runs Events.onResume and
                    // requests audio focus; an outgoing call never rings, so its end resumes
                    // nothing.
                    MainActivity.getInstance().onResume();
                }
                isRecievingCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                if ( !isRecievingCall ) {
                    MainActivity.getInstance().onPause();
                }
                isRecievingCall = true;
                break;
            // OFFHOOK leaves the flag as it is, so answering a ringing call keeps the pause until
            // idle.
            default:
                break;
        }
    }
}
