/*
 * Robolectric tests drive MainActivity, its phone-state listener and the static UnityAndroidBridge
 * and TrackingHelper calls, and check their effects through shadows instead of a device. Before
 * each test, launch() clears two static fields and runs a fresh activity through the whole
 * start-up lifecycle. What the bridge sends to the game is read back from log tag "Unity", and
 * MainActivity's own reports from log tag "MainActivity", so many assertions count or compare log
 * lines. Tests that lower Build.VERSION.SDK_INT put it back in a finally block so later tests see
 * the real level.
 */
package net.melneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.mobile.Analytics;

import net.melneria.player.MainActivity;
import net.melneria.player.PhoneStateEventListener;
import net.melneria.unityandroidnative.TrackingHelper;
import net.melneria.unityandroidnative.UnityAndroidBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Prefix of every game message, because UnitySendMessage logs gameObject + "." + method, and
     * the bridge addresses the object named here.
     */
    private static final String RECEIVER = "AndroidNativeMessageReceiver.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // The statics outlive a test in Robolectric's sandbox; each test starts as a new process.
        ReflectionHelpers.setStaticField(PhoneStateEventListener.class, "instance", null);
        ReflectionHelpers.setStaticField(UnityAndroidBridge.class, "currentDialogue", null);
        // setup() runs create, start, postCreate, resume and visible, so each test begins after
        // onResume's side effects, such as the immersive flags and the audio focus requests
        // counted in the first test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** What the game received through UnitySendMessage. */
    private static List<String> unity() {
        // Each item's text is the "object.method(arg)" form; log order is kept so tests can
        // compare whole sequences with Arrays.asList.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Only exact matches count, so a check for "OnPause." is not fooled by longer messages that
     * contain it.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(item -> item.msg.equals(message)).count();
    }

    private static void idle() {
        // Runs every message already due on the main looper; dialog button and cancel callbacks
        // reach their listeners through posted messages, so tests call this before reading what
        // the game received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> musicPauses() {
        // The shadow application records every broadcast sent, so the loop keeps only those with
        // the music-service command action.
        List<Intent> pauses = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if ("com.sec.android.app.music.musicservicecommand".equals(intent.getAction())) pauses.add(intent);
        return pauses;
    }

    @Test
    public void launchStartsThePlayerListenerAndAudioFocus() {
        // getLaunchIntentForPackage reads the manifest, so this proves MainActivity is the entry
        // declared with the launcher filter.
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.mirivan.ShimmerShineGoogle");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertSame(activity, MainActivity.getInstance());
        // The player view must be the first and only child of the content frame for this to hold.
        assertSame(activity.getPlayer(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(PhoneStateEventListener.getInstance(),
                shadowOf(activity.getSystemService(TelephonyManager.class)).getListener());

        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        // Start-up asks for focus twice, and the shadow grants each request by default, giving two
        // grant lines.
        assertEquals(2, logged("AUDIOFOCUS_REQUEST_GRANTED"));
        // No pause is broadcast at start-up because the shadow reports that no music is playing.
        assertTrue(musicPauses().isEmpty());

        // With music playing, a granted request adds one broadcast whose "command" extra is
        // "pause".
        audio.setIsMusicActive(true);
        activity.requestAudioFocus();
        assertEquals("pause", musicPauses().get(0).getStringExtra("command"));

        // A refused request is only logged: music is still active, yet the pause count stays at 1,
        // so a pause follows only a granted request.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        activity.requestAudioFocus();
        assertEquals(1, logged("AUDIOFOCUS_REQUEST_FAILED"));
        assertEquals(1, musicPauses().size());
    }

    @Test
    public void resumeSetsImmersiveFlagsAndFinishesACopyAndPauseCancelsTheDialog() {
        assertFalse(activity.isFinishing());
        // Masking with the sticky flag checks just that bit, whatever else resume sets on the
        // content view.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.findViewById(android.R.id.content).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        UnityAndroidBridge.displayConfirmationDialogue("Quit?", "Sure?", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing the activity dismisses an open confirmation and reports false to the game, as if
        // the user had said no.
        controller.pause();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(RECEIVER + "ConfirmDialogueDismissed(false)"), unity());

        // A second instance started with EXTRA_FINISH set to true finishes itself during setup,
        // while the plain launch above does not.
        Intent copy = new Intent(activity, MainActivity.class).putExtra("EXTRA_FINISH", true);
        assertTrue(Robolectric.buildActivity(MainActivity.class, copy).setup().get().isFinishing());
    }

    @Test
    public void volumeKeyPutsImmersiveFlagsBackAfterOneSecond() {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        // A key other than volume schedules nothing: after a full second the cleared flags are
        // still 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, decor.getSystemUiVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The volume key restores the flags after exactly 1000 ms: at 999 ms nothing has changed,
        // one more millisecond brings back all six immersive flags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void ringingPausesOnceAndIdleAfterItResumes() {
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Launch logs are cleared first; setting IDLE while already idle must log no "OnResume.".
        ShadowLog.clear();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, logged("OnResume."));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A second RINGING in a row is ignored, giving one "OnPause."; the next IDLE gives one
        // "OnResume.", so only a change of state after ringing counts.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, logged("OnPause."));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, logged("OnResume."));
    }

    @Test
    public void audioFocusChangesAreLoggedByName() {
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Each focus change is logged by its constant's name, one line per call.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, logged("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"));
        assertEquals(1, logged("AUDIOFOCUS_GAIN"));
    }

    @Test
    public void alertDialogShowsOneAtATimeAndItsButtonOrCancelFreesTheSlot() {
        UnityAndroidBridge.displayAlertDialogue("Title", "Message", "OK");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(first);
        assertEquals("Title", shown.getTitle().toString());
        assertEquals("Message", shown.getMessage().toString());
        assertEquals("OK", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // While the first alert is open a second call builds nothing, so the latest dialog is
        // still the first.
        UnityAndroidBridge.displayAlertDialogue("Second", "Message", "OK");
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // Pressing the button, then idling, frees the slot, so the third call shows a new dialog.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        UnityAndroidBridge.displayAlertDialogue("Third", "Message", "OK");
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Third", shadowOf(third).getTitle().toString());

        // Cancelling frees the slot as the button does: the fourth call is shown.
        third.cancel();
        idle();
        UnityAndroidBridge.displayAlertDialogue("Fourth", "Message", "OK");
        assertEquals("Fourth", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void confirmationDialogSendsTrueForPositiveAndFalseForNegative() {
        UnityAndroidBridge.displayConfirmationDialogue("Buy?", "Really?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        UnityAndroidBridge.displayConfirmationDialogue("Buy?", "Really?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Positive reports true and negative reports false, one message per dialog, in the order
        // they were dismissed.
        assertEquals(Arrays.asList(RECEIVER + "ConfirmDialogueDismissed(true)",
                RECEIVER + "ConfirmDialogueDismissed(false)"), unity());
    }

    @Test
    public void permissionsRequestsOnlyTheMissingOnesAndReportsTheAnswer() {
        // Two of the four declared permissions are granted, so the request with code 0 holds only
        // the other two, and nothing goes to the game until the answer arrives.
        shadowOf(activity.getApplication()).grantPermissions(permission.READ_PHONE_STATE, permission.INTERNET);
        UnityAndroidBridge.checkApplicationPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(permission.ACCESS_NETWORK_STATE,
                        com.mirivan.ShimmerShineGoogle.Manifest.permission.C2D_MESSAGE)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));
        assertTrue(unity().isEmpty());

        int granted = PackageManager.PERMISSION_GRANTED;
        // One denial gives false and all granted gives true; the answer with request code 1 is
        // ignored, leaving two messages.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {granted, granted});
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {granted, granted});
        assertEquals(Arrays.asList(RECEIVER + "PermissionsChecked(false)", RECEIVER + "PermissionsChecked(true)"), unity());

        // Once everything is granted, the check answers true at once without a new request, so the
        // last recorded request is the same object.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        UnityAndroidBridge.checkApplicationPermissions();
        assertEquals(RECEIVER + "PermissionsChecked(true)", unity().get(2));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void closeApplicationFinishesAndRemovesTheTask() {
        // On the test's API level the task is removed directly and no activity is started.
        UnityAndroidBridge.closeApplication();
        assertTrue(activity.isFinishing());
        // The task is removed directly: no copy with EXTRA_FINISH is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // Before API 21 a copy with EXTRA_FINISH is started, and it closes itself on resume.
        int sdk = Build.VERSION.SDK_INT;
        // JELLY_BEAN_MR2 is API 18, below 21, so closing instead starts a copy that finishes
        // itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            UnityAndroidBridge.closeApplication();
            Intent copy = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertTrue(Robolectric.buildActivity(MainActivity.class, copy).setup().get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deviceFactsFollowTheDevice() {
        Locale.setDefault(Locale.FRANCE);
        // The locale comes back as language_country, "fr" plus "FR" joined by an underscore.
        assertEquals("fr_FR", UnityAndroidBridge.getLocale());

        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFSOWI");
        assertEquals("KFSOWI", UnityAndroidBridge.getBuildModel());
        assertEquals("Amazon", UnityAndroidBridge.getBuildManufacturer());
        // With this manufacturer and model both checks are false; switching to the second model
        // turns the low-end check true, and a different manufacturer turns the mic check true.
        assertFalse(UnityAndroidBridge.canAmazonFireStartMic());
        assertFalse(UnityAndroidBridge.isAmazonLowEnd());
        ShadowBuild.setModel("kfot");
        assertTrue(UnityAndroidBridge.isAmazonLowEnd());
        ShadowBuild.setManufacturer("Other");
        assertTrue(UnityAndroidBridge.canAmazonFireStartMic());

        // canStopMic is true for the model set above and false for the model set next.
        assertTrue(UnityAndroidBridge.canStopMic());
        ShadowBuild.setModel("XT907");
        assertFalse(UnityAndroidBridge.canStopMic());

        // False on the test's API level and true at JELLY_BEAN_MR1, API 17.
        assertFalse(UnityAndroidBridge.shouldUseTextField());
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            assertTrue(UnityAndroidBridge.shouldUseTextField());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The autorotate value is read back from the system setting written just above.
        assertEquals(1, UnityAndroidBridge.getAutorotateSetting());
        // Under Robolectric the maximum texture size reports 0.
        assertEquals(0, UnityAndroidBridge.getDeviceMaximumTextureSize());

        UnityAndroidBridge.keyboardAboutToDisplay = false;
        // The call sets the public static flag, which the test clears first so the change is
        // visible.
        UnityAndroidBridge.setKeyboardAboutToDisplay();
        assertTrue(UnityAndroidBridge.keyboardAboutToDisplay);
    }

    @Test
    public void storageChecksFreeBytesAndDeletesAFolderOfFiles() throws Exception {
        // 10 available blocks of the shadow's 4096-byte block size give 40960 free bytes: 40959
        // passes and 40960 fails, so the request must be strictly less than free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        long free = 10L * 4096;
        assertTrue(UnityAndroidBridge.diskHasFreeSpace((int) free - 1));
        assertFalse(UnityAndroidBridge.diskHasFreeSpace((int) free));

        File folder = new File(activity.getCacheDir(), "downloads");
        assertTrue(folder.mkdir() && new File(folder, "a").createNewFile() && new File(folder, "b").createNewFile());
        // A folder holding two files is removed entirely, files first.
        UnityAndroidBridge.deleteDirectory(folder.getPath());
        assertFalse(folder.exists());

        File plain = new File(activity.getCacheDir(), "plain");
        assertTrue(plain.createNewFile());
        // A path to a plain file is left in place, so only directories are deleted.
        UnityAndroidBridge.deleteDirectory(plain.getPath());
        assertTrue(plain.exists());
    }

    @Test
    public void trackedEventsWaitInAdobesQueueUntilFlushed() {
        TrackingHelper.initADBM();
        // The queue may already hold items, so growth is measured from this value: one per tracked
        // event.
        long before = Analytics.getQueueSize();
        TrackingHelper.trackEvent("level", "1");
        assertEquals(before + 1, Analytics.getQueueSize());

        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("score", "10");
        TrackingHelper.trackEventWithValues(values);
        // trackEventWithValues writes its "events" entry into the caller's map.
        assertEquals("event16", values.get("events"));
        assertEquals(before + 2, Analytics.getQueueSize());

        // Flushing sends everything queued, leaving the queue empty.
        TrackingHelper.flushEventQueue();
        assertEquals(0, Analytics.getQueueSize());
    }
}
