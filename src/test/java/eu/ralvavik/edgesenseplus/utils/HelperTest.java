/*
 * Checks Helper's static utilities against Robolectric shadows. Each test changes shared
 * preferences or system state, then asks Helper again. The areas covered are the darkmode theme,
 * the foreground package taken from usage events, the action lists offered with and without root,
 * the permission dialog each action id needs, and premium status read from PlayBilling.
 */
package eu.ralvavik.edgesenseplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Arrays;
import java.util.List;

import billing.PlayBilling;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.TaskerEditActivity;
import eu.ralvavik.edgesenseplus.receivers.AdminReceiver;
import eu.ralvavik.edgesenseplus.services.ActionAccessibilityService;
import eu.ralvavik.edgesenseplus.services.NotificationListener;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = Helper.getSharedPreferences(app);

    int activityTheme() {
        // Builds a new activity on each call, so every call sees the darkmode value current at
        // that moment.
        return shadowOf(Robolectric.buildActivity(TaskerEditActivity.class).create().get()).callGetThemeResId();
    }

    @Test
    public void activitiesTakeThemeFromDarkmode() {
        assertEquals(R.style.AppTheme, activityTheme());
        prefs.edit().putBoolean("darkmode", true).commit();
        assertEquals(R.style.AppTheme_Dark, activityTheme());
    }

    @Test
    public void topActivityIsLastAppBroughtToFront() {
        // With no usage events recorded, the answer is an empty string, not null.
        assertEquals("", Helper.getTopActivity(app));
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        long now = System.currentTimeMillis();
        usage.addEvent("com.first", now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.second", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // com.second's foreground event is the newest one. com.first's later background event must
        // not bring com.first back as the answer.
        usage.addEvent("com.first", now - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("com.second", Helper.getTopActivity(app));
    }

    @Test
    public void rootActionsAreOfferedOnlyWithRoot() {
        // The two lists run in parallel: labels in first and action ids as strings in second, so
        // their sizes must match.
        Pair<List<String>, List<String>> plain = Helper.getPossibleActions(app);
        assertEquals(plain.first.size(), plain.second.size());
        assertEquals("None", plain.first.get(0));
        assertTrue(plain.first.get(1).startsWith("#"));
        assertTrue(plain.second.containsAll(Arrays.asList("0", "15", "16", "29", "34", "43", "44", "45", "103", "104", "106", "109")));
        // Ids 1, 107 and 100 appear only once root_enabled is set.
        assertFalse(plain.second.contains("1") || plain.second.contains("107") || plain.second.contains("100"));

        prefs.edit().putBoolean("root_enabled", true).commit();
        Pair<List<String>, List<String>> root = Helper.getPossibleActions(app);
        assertEquals(root.first.size(), root.second.size());
        // The root list starts with the plain list unchanged, so switching root on only appends
        // entries and leaves existing positions in place.
        assertEquals(plain.second, root.second.subList(0, plain.second.size()));
        assertTrue(root.second.containsAll(Arrays.asList("1", "13", "100", "101", "102", "105", "107", "108")));
    }

    @Test
    public void permissionAnswersFollowWhatEachActionUses() {
        String pkg = app.getPackageName();
        // 0 means no dialog is needed. Action 8 needs none even with nothing granted.
        assertEquals(0, Helper.getPermissionDialog(app, 8));
        // overlay: the gesture panel, and the status popup unless the status is a toast
        assertNotEquals(0, Helper.getPermissionDialog(app, 33));
        assertNotEquals(0, Helper.getPermissionDialog(app, 7));
        prefs.edit().putInt("state_notification_type", 1).commit();
        assertEquals(0, Helper.getPermissionDialog(app, 7));
        // Once overlays are allowed, action 33 needs nothing, whatever the notification type.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(0, Helper.getPermissionDialog(app, 33));
        // accessibility service for ScrollSender actions, unless root performs them
        assertNotEquals(0, Helper.getPermissionDialog(app, 15));
        prefs.edit().putBoolean("root_enabled", true).commit();
        // root_enabled stays true from here on. Action 17 still needs the service, so root does
        // not cover it.
        assertEquals(0, Helper.getPermissionDialog(app, 15));
        assertNotEquals(0, Helper.getPermissionDialog(app, 17));
        // The setting is a colon-separated list with the app's service in second place, in short
        // flattened form. This checks that Helper reads past the first entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:" + new ComponentName(app, ActionAccessibilityService.class).flattenToShortString());
        assertEquals(0, Helper.getPermissionDialog(app, 17));
        // notification listener, Do Not Disturb access, device admin
        assertNotEquals(0, Helper.getPermissionDialog(app, 32));
        // The listener is registered under its full flattened name.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        assertEquals(0, Helper.getPermissionDialog(app, 32));
        assertNotEquals(0, Helper.getPermissionDialog(app, 43));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertEquals(0, Helper.getPermissionDialog(app, 43));
        assertNotEquals(0, Helper.getPermissionDialog(app, 103));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        assertEquals(0, Helper.getPermissionDialog(app, 103));
        // usage access and writing system settings are app ops
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Robolectric allows both app ops by default, so at this point neither action 22 nor
        // action 3 needs a dialog.
        assertEquals(0, Helper.getPermissionDialog(app, 22) + Helper.getPermissionDialog(app, 3));
        // Both MODE_IGNORED and MODE_ERRORED have to count as not granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_IGNORED);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        assertNotEquals(0, Helper.getPermissionDialog(app, 22));
        assertNotEquals(0, Helper.getPermissionDialog(app, 3));
    }

    @Test
    public void premiumOnlyWhenBillingReportsThePurchase() {
        assertFalse(Helper.isPremiumUser(app));
        // The purchase flag is static and outlives this test, so the finally block clears it even
        // when the assert fails.
        PlayBilling.setPremiumPurchased(true);
        try {
            assertTrue(Helper.isPremiumUser(app));
        } finally {
            PlayBilling.setPremiumPurchased(false);
        }
    }
}
