package eu.ralvavik.edgesenseplus.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.PlayBilling;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.receivers.AdminReceiver;
import eu.ralvavik.edgesenseplus.services.ActionAccessibilityService;
import eu.ralvavik.edgesenseplus.services.NotificationListener;

public class Helper {

    // actions whose getStatus is shown by ActionManager's popup overlay
    private static final List<Integer> STATUS_ACTIONS =
            Arrays.asList(2, 3, 5, 6, 7, 11, 19, 23, 29, 36, 43, 100, 101, 102);

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isRootEnabled(Context context) {
        return getSharedPreferences(context).getBoolean("root_enabled", false);
    }

    public static boolean isSystemModEnabled(Context context) {
        return getSharedPreferences(context).getBoolean("system_mod_enabled", false);
    }

    public static boolean isPixelDevice() {
        return "Google".equals(Build.MANUFACTURER) && Build.MODEL.startsWith("Pixel");
    }

    // XposedEntry replaces this method with one returning true while the module is active.
    public static boolean isXposedAvailable() {
        return false;
    }

    public static boolean isPixelModEnabled() {
        return isXposedAvailable();
    }

    public static boolean isDarkThemeEnabled(Context context) {
        return getSharedPreferences(context).getBoolean("darkmode", false);
    }

    public static void setTheme(Activity activity) {
        activity.setTheme(isDarkThemeEnabled(activity) ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /**
     * Package of the app that last came to the foreground within the past day, "" when unknown
     * (for example without usage access).
     */
    public static String getTopActivity(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 1000 * 60 * 60 * 24, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String top = "";
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = event.getPackageName();
            }
        }
        return top;
    }

    public static void sendMediaKeyEvent(Context context, int keyCode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Switches the torch of the first camera with a flash, and stores its new state in
     * flash_enabled.
     */
    public static void toggleFlashlight(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        SharedPreferences preferences = getSharedPreferences(context);
        boolean enable = !preferences.getBoolean("flash_enabled", false);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraManager.setTorchMode(id, enable);
                    preferences.edit().putBoolean("flash_enabled", enable).apply();
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("Helper", "toggleFlashlight: " + e.getMessage());
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean minimumTwoEnabled(boolean[] states) {
        int enabled = 0;
        for (boolean state : states) {
            if (state) enabled++;
        }
        return enabled >= 2;
    }

    public static String getGesturesStorePath(Context context) {
        return new File(context.getFilesDir(), "gestures").getAbsolutePath();
    }

    /**
     * Labels and codes (as strings) of the actions to offer; labels starting with "#" are section
     * headers. Root-only actions are appended, in their own section, only when root is enabled.
     */
    public static Pair<List<String>, List<String>> getPossibleActions(Context context) {
        Resources resources = context.getResources();
        List<String> labels = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.action_labels)));
        List<String> codes = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.action_codes)));
        if (isRootEnabled(context)) {
            labels.addAll(Arrays.asList(resources.getStringArray(R.array.root_action_labels)));
            codes.addAll(Arrays.asList(resources.getStringArray(R.array.root_action_codes)));
        }
        return new Pair<>(labels, codes);
    }

    /**
     * 0 when everything the action needs is granted, otherwise what is missing: 1 writing system
     * settings, 2 usage access, 3 notification listener, 4 Do Not Disturb access, 5 the
     * accessibility service, 6 device admin, 7 drawing over other apps.
     */
    public static int getPermissionDialog(Context context, int action) {
        int missing = 0;
        switch (action) {
            case 2: case 3: case 11: case 29:
                if (!Settings.System.canWrite(context)) missing = 1;
                break;
            case 4: case 22: case 108: case 1000:
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                        context.getPackageName()) != AppOpsManager.MODE_ALLOWED) missing = 2;
                break;
            case 32:
                if (!isEnabledIn(context, "enabled_notification_listeners", NotificationListener.class)) missing = 3;
                break;
            case 43:
                if (!((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .isNotificationPolicyAccessGranted()) missing = 4;
                break;
            case 14: case 15: case 30: case 31:
                // with root these run through the root shell
                if (isRootEnabled(context)) break;
            case 17: case 26: case 44: case 109:
                if (!isEnabledIn(context, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ActionAccessibilityService.class)) missing = 5;
                break;
            case 103:
                if (!isDeviceAdmin(context)) missing = 6;
                break;
            case 16: case 33:
                if (!Settings.canDrawOverlays(context)) missing = 7;
                break;
        }
        if (missing == 0 && STATUS_ACTIONS.contains(action) && !Settings.canDrawOverlays(context)
                && getSharedPreferences(context).getInt("state_notification_type", 0) == 0) {
            missing = 7;
        }
        return missing;
    }

    // whether the ':'-separated component list in a secure setting holds this app's component
    private static boolean isEnabledIn(Context context, String setting, Class<?> cls) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), setting);
        ComponentName own = new ComponentName(context, cls);
        if (enabled != null) {
            for (String name : enabled.split(":")) {
                if (own.equals(ComponentName.unflattenFromString(name))) return true;
            }
        }
        return false;
    }

    public static boolean isDeviceAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    public static boolean isPremiumUser(Context context) {
        return PlayBilling.isPremiumPurchased();
    }
}
