/*
 * Static entry points that Unity calls on the Android side: locale and device queries, native
 * dialogs, runtime permission checks, disk and GL queries, closing the app and deleting
 * directories. Results that cannot be returned directly go back to the Unity object
 * AndroidNativeMessageReceiver through UnitySendMessage. Both dialog methods share the
 * currentDialogue slot, so a new dialog is not shown while one is showing; MainActivity's pause
 * cancels it through onApplicationPause, and every button clears the slot. Most methods read
 * MainActivity.getInstance, so the activity must already be created.
 */
package net.melneria.unityandroidnative;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melneria.player.MainActivity;

// This class holds methods that can be called directly from Unity
public class UnityAndroidBridge {
    /**
     * Set by setKeyboardAboutToDisplay; nothing in this class clears it.
     */
    public static boolean keyboardAboutToDisplay = false;

    /**
     * Written on the UI thread in run and in the button callbacks, but read on the calling thread
     * in the entry checks.
     */
    private static AlertDialog currentDialogue = null;

    public static void onApplicationPause() {
        if (currentDialogue != null) {
            // cancel fires the OnCancelListener, which clears the slot and, for a confirmation
            // dialog, sends "false" to Unity.
            currentDialogue.cancel();
        }
    }

    // Returns the default locale from the system settings
    public static String getLocale() {
        // Uses Locale.toString format, for example en_US.
        return Locale.getDefault().toString();
    }

    public static void displayAlertDialogue(String title, String message, String confirm) {
        // A new dialog is built only when none is stored or the stored one is no longer showing.
        if (currentDialogue == null || (currentDialogue != null && !currentDialogue.isShowing())) {
            // The builder is made on the calling thread; only create and show run on the UI
            // thread.
            final AlertDialog.Builder buildDialogue = new AlertDialog.Builder(MainActivity.getInstance())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Clearing the slot here and in onCancel frees it for the next
                                    // request.
                                    currentDialogue = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    currentDialogue = null;
                                }
                            });

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A request made before the UI thread showed an earlier one is dropped here.
                    if (currentDialogue != null && currentDialogue.isShowing())
                        return;
                    currentDialogue = buildDialogue.create();
                    currentDialogue.show();
                }
            });
        }
    }

    public static void displayConfirmationDialogue(String title, String message, String confirm, String cancel) {
        if (currentDialogue == null || (currentDialogue != null && !currentDialogue.isShowing())) {
            final AlertDialog.Builder buildDialogue = new AlertDialog.Builder(MainActivity.getInstance())
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The cancel button and a cancel both send "false" and only
                                    // the confirm button sends "true"; a button click dismisses
                                    // without cancelling, so Unity gets one message per dialog.
                                    UnityPlayer.UnitySendMessage("AndroidNativeMessageReceiver", "ConfirmDialogueDismissed", "false");
                                    currentDialogue = null;
                                }
                            })
                            .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    UnityPlayer.UnitySendMessage("AndroidNativeMessageReceiver", "ConfirmDialogueDismissed", "true");
                                    currentDialogue = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    UnityPlayer.UnitySendMessage("AndroidNativeMessageReceiver", "ConfirmDialogueDismissed", "false");
                                    currentDialogue = null;
                                }
                            });

            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A request made before the UI thread showed an earlier one is dropped here.
                    if (currentDialogue != null && currentDialogue.isShowing())
                        return;
                    currentDialogue = buildDialogue.create();
                    currentDialogue.show();
                }
            });
        }
    }

    // Checks if the application has the necessary permissions, and if it does not, prompts the user
    public static void checkApplicationPermissions() {
        // Runtime permissions exist only from API 23; older versions report granted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Uses every permission the app's manifest requests rather than a fixed list.
            String[] permissions = getApplicationPermissions();

            List<String> requiredPermissions = new ArrayList<String>();
            boolean permissionsGranted = true;
            // Collects only the permissions not yet granted; for example with {CAMERA,
            // RECORD_AUDIO} requested and CAMERA granted, only RECORD_AUDIO is asked for.
            for (int i = 0; i < permissions.length; i++)
            {
                if (ContextCompat.checkSelfPermission(MainActivity.getInstance(), permissions[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    requiredPermissions.add(permissions[i]);
                    permissionsGranted = false;
                }
            }

            if (!permissionsGranted)
            {
                // Code 0 matches the check in MainActivity.onRequestPermissionsResult, which sends
                // the outcome to Unity.
                ActivityCompat.requestPermissions(MainActivity.getInstance(), requiredPermissions.toArray(new String[0]), 0);
                return;
            }
            else
            {
                // Everything was already granted, so Unity is told true without a prompt.
                applcationPermissionsCallback(true);
                return;
            }
        }

        applcationPermissionsCallback(true);
        return;
    }

    /**
     * Sends "true" or "false" to PermissionsChecked; called from this class and from MainActivity.
     */
    public static void applcationPermissionsCallback(boolean permisionsGranted)
    {
        String permisionState = (permisionsGranted ? "true" : "false");
        UnityPlayer.UnitySendMessage("AndroidNativeMessageReceiver", "PermissionsChecked", permisionState);
    }

    private static String[] getApplicationPermissions() {
        PackageManager packageManager = MainActivity.getInstance().getPackageManager();

        PackageInfo info = null;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            info = packageManager.getPackageInfo(MainActivity.getInstance().getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info == null) {
            return null;
        }

        return info.requestedPermissions;
    }

    public static void closeApplication()
    {
        // finishActivity chooses between removing the task and a relaunch that finishes itself.
        MainActivity.getInstance().finishActivity();
    }

    public static void setKeyboardAboutToDisplay() {
        System.out.println("Keyboard is about to display");
        keyboardAboutToDisplay = true;
    }

    // Gets the maximum texture size for the device
    public static int getDeviceMaximumTextureSize()
    {
        // glGetIntegerv writes the limit into element 0 and needs a current GL context on the
        // calling thread.
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        return maxTextureSize[0];
    }

    public static boolean shouldUseTextField()
    {
        System.out.println("SDK_INT " +Build.VERSION.SDK_INT);
        // True only on API 16 and 17.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean canStopMic()
    {
        System.out.println("DEVICE MODEL " + Build.MODEL);
        System.out.println("Comparing model '" + Build.MODEL + "' to 'XT907'");
        // contains is case-sensitive and matches any model string that includes the listed code.
        return !Build.MODEL.contains("XT907");
    }

    public static String getBuildModel()
    {
        return Build.MODEL;
    }

    public static String getBuildManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static int getAutorotateSetting()
    {
        int rotateOn = 0;
        try {
            // 1 means auto-rotate is on and 0 off; a failed read also returns 0.
            rotateOn = Settings.System.getInt(MainActivity.getInstance().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            Log.i("UnityAndrdoidBridge", "Failed to retrieve auto rotate setting: " + e.getMessage());
        }
        return rotateOn;
    }

    public static boolean isAmazonLowEnd()
    {
        String modelNumber = UnityAndroidBridge.getBuildModel();
        // Case-insensitive exact match on a fixed list of model strings; unlike
        // canAmazonFireStartMic, the manufacturer is not checked.
        if(modelNumber.equalsIgnoreCase("Kindle Fire") || modelNumber.equalsIgnoreCase("KFOT")
            || modelNumber.equalsIgnoreCase("KFTT") || modelNumber.equalsIgnoreCase("KFJWA")
                || modelNumber.equalsIgnoreCase("KFJWI"))
        {
            return true;
        }
        return false;
    }

    /**
     * Specialized check for first gen Kindle Fire devices, on which
     * the mic is not started.
     * @return false on the listed Amazon models, true otherwise
     */
    public static boolean canAmazonFireStartMic() {
        System.out.println("DEVICE MODEL " + Build.MODEL);
        // Both the manufacturer and the model must match, and the model list differs from
        // isAmazonLowEnd's.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            if (Build.MODEL.equalsIgnoreCase("Kindle Fire")
                    || Build.MODEL.equalsIgnoreCase("KFOT")
                    || Build.MODEL.equalsIgnoreCase("KFSOWI")) {
                return false;
            }
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean diskHasFreeSpace(int minimumBytesRequired)
    {
        boolean hasSpace = true;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The block values are read on every version but used only below API 18.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        long availableDiskSpace;

        // getAvailableBytes exists from API 18; older versions multiply count by size, for example
        // 1000 blocks of 4096 bytes give 4,096,000 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            availableDiskSpace = stat.getAvailableBytes(); // available space in bytes
        else
            availableDiskSpace = availableBlocks * blockSize;

        // The comparison is strict, so free space exactly equal to the minimum counts as not
        // enough; the int parameter caps requests near 2 GB.
        if (availableDiskSpace > minimumBytesRequired)
            hasSpace = true;
        else
            hasSpace = false;

        return hasSpace;
    }

    public static void deleteDirectory(String path)
    {
        File directory = new File(path);
        // Plain files and missing paths return without deleting anything.
        if(directory.isDirectory() == false)
            return;
        String[] subdirectories = directory.list();
        int n = subdirectories.length;
        for(int i = 0; i < n; i++)
        {
            File subdirectory = new File(directory, subdirectories[i]);
            // Child folders are emptied first. File.delete results are not checked.
            deleteDirectory(subdirectory.getPath());
            // For a file child the recursive call returns at once and this removes the file; for a
            // folder child it removes the emptied folder.
            subdirectory.delete();
        }
        // Removes the directory itself, which succeeds only once all of its children are gone.
        directory.delete();
    }
}
