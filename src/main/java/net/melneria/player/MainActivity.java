/*
 * Runs the Unity player as the app's activity and keeps a static reference to itself so Events,
 * the phone listener and UnityAndroidBridge can reach it. Each lifecycle callback logs, forwards
 * to Events, then calls the Unity base class. onCreate and onResume also request audio focus, and
 * onDestroy abandons it with the same listener. Immersive fullscreen is set again on resume and
 * one second after a volume key. Permission results for request code 0 and the close path report
 * back to Unity through UnityAndroidBridge.
 */
package net.melneria.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import net.melneria.unityandroidnative.UnityAndroidBridge;

public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // Singleton instance of the running activity
    private static MainActivity instance;

    private Handler immersiveHandler = new Handler();
    /**
     * Applies the same flag set that onResume uses, but to the decor view; below KitKat it sets
     * the plain value shown instead.
     */
    private Runnable resetImmersiveMode = new Runnable()
    {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void run()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            else
                getWindow().getDecorView().setSystemUiVisibility(8);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("MainActivity", "OnCreate.");
        super.onCreate(savedInstanceState);
        // Must be set before Events.onCreate, which reads getInstance for Config and for the
        // telephony service.
        instance = this;
        Events.onCreate();
        requestAudioFocus();
    }

    @Override
    public void onDestroy()
    {
        Log.d("MainActivity","OnDestroy.");
        Events.onDestroy();
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(audioFocusChangeListener);
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onResume()
    {
        Log.i("MainActivity","OnResume.");
        Events.onResume();

        super.onResume();

        // Focus is asked for on every resume as well as in onCreate, so the music check and pause
        // broadcast run again after each return.
        requestAudioFocus();

        // If coming from background, close out the activity since new one is going to be launched
        Intent intent = getIntent();
        // EXTRA_FINISH is put on the relaunch intent by finishActivity below Lollipop; the
        // relaunched instance finishes itself here.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("EXTRA_FINISH"))
        {
            finish();
        }

        // Sets the flags on the content view, while resetImmersiveMode sets the same flags on the
        // decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else
            findViewById(android.R.id.content).setSystemUiVisibility(8);
    }

    @Override
    public void onPause()
    {
        Log.d("MainActivity", "OnPause.");
        Events.onPause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.d("MainActivity","OnStop.");
        Events.onStop();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
			// Each volume key press posts another delayed run and earlier posts are not removed,
			// so quick presses queue several resets.
			immersiveHandler.postDelayed(resetImmersiveMode, 1000);
		}

		// Returning the base result keeps the normal volume handling.
		return super.onKeyDown(keyCode, event);
	}

    @Override
    @SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		Log.i("Main Activity", "onRequestPermissionsResult");
        // Code 0 is the code checkApplicationPermissions uses; results for any other code are not
        // reported to Unity.
        if (requestCode == 0)
        {
            for(int i = 0; i < permissions.length; i++)
            {
                // A single denial reports false and stops. An empty result array (an interrupted
                // request) reports false.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    UnityAndroidBridge.applcationPermissionsCallback(false);
                    return;
                }
            }

            // Reached only when no entry was denied; for example grantResults {GRANTED, GRANTED}
            // sends true.
            UnityAndroidBridge.applcationPermissionsCallback(grantResults.length > 0);
            return;
        }
	}

    /**
     * Returns null until the first onCreate has run.
     */
    public static MainActivity getInstance() { return instance; }
    /**
     * Exposes the player field inherited from UnityPlayerActivity.
     */
    public UnityPlayer getPlayer() { return mUnityPlayer; }

    /**
     * Only logs each focus change; nothing here pauses or ducks audio.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            String TAG = "MainActivity";
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    Log.d(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
            }
        }
    };

    /**
     * Asks for long-lived focus on the music stream; a refused request is only logged.
     */
    public void requestAudioFocus()
    {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.i("MainActivity", "AUDIOFOCUS_REQUEST_GRANTED");

            // As long as we were given focus, broadcast an intent to stop audio content since samsung doesn't seem to do that
            // in its OS implementation.

            // First filter out if audio is actually active, since if it is not then we don't want to sent a spurious broadcast intent
            // out to a random music source that we don't even know exists.
            if(audioManager.isMusicActive())
            {
            	// The broadcast is implicit, so any receiver registered for this action gets the
            	// pause command.
            	Intent stopAudioIntent = new Intent("com.sec.android.app.music.musicservicecommand");
            	stopAudioIntent.putExtra("command", "pause");
            	
            	sendBroadcast(stopAudioIntent);
            	
            	Log.i("MainActivity", "STOP_AUDIO_CONTENT successfully broadcast.");
            }
        }
        else
            Log.i("MainActivity", "AUDIOFOCUS_REQUEST_FAILED");
    }

    /**
     * Reached from UnityAndroidBridge.closeApplication.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void finishActivity()
    {
        // From Lollipop the task is removed too; earlier, the activity relaunches itself with
        // EXTRA_FINISH and the new instance finishes in onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
        else
        {
            // Create a new Intent for restarting the MainActivity
            Intent intent = new Intent(this, this.getClass());

            intent.putExtra("EXTRA_FINISH", true);
            // CLEAR_TOP removes activities above this one in the task before the intent is
            // delivered.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
