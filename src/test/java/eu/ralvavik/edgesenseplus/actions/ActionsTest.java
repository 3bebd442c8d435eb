/*
 * Checks the squeeze actions end to end. Most tests write an action code into the "singlepress"
 * preference, run ActionManager.handleSqueeze through squeeze, and check the result on
 * Robolectric's shadowed system services, started activities, broadcasts or toasts. grant runs
 * before every test and opens the permission checks up front, so the actions run instead of
 * stopping to ask. Helpers read the started intents and broadcasts that the ShadowApplication
 * records, make packages resolvable in the package manager, add usage events, and swap a binder
 * service in for a single squeeze. Within a test the squeezes depend on each other, because a
 * toggle reads the state the previous squeeze left.
 */
package eu.ralvavik.edgesenseplus.actions;

import static android.accessibilityservice.AccessibilityService.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.ILocationManager;
import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.net.TetheringRequestParcel;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.IInterface;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.ActionManagerTest;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.ScreenshotActivity;
import eu.ralvavik.edgesenseplus.receivers.AdminReceiver;
import eu.ralvavik.edgesenseplus.services.ActionAccessibilityService;
import eu.ralvavik.edgesenseplus.services.NotificationListener;
import eu.ralvavik.edgesenseplus.sidepanel.sidebar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = c.getContentResolver();
    private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
    private final AudioManager audio = c.getSystemService(AudioManager.class);
    /**
     * The application shadow records started activities, started services and sent broadcasts;
     * started and broadcast read them from here.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    // what Helper.getPermissionDialog checks, granted
    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = c.getSystemService(AppOpsManager.class);
        // App-op modes are keyed by uid and package, so both must be the app's own for the check
        // to see MODE_ALLOWED.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Each secure setting holds a flattened component name, and only the app's own component
        // is written.
        Settings.Secure.putString(cr, "enabled_notification_listeners", new ComponentName(c, NotificationListener.class).flattenToString());
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(c, ActionAccessibilityService.class).flattenToString());
        shadowOf(c.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(c.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(c, AdminReceiver.class));
    }

    private void squeeze(int... codes) {
        // With a 200 pixel distance on the 320x470 screen the centre is 160,235, so the scroll
        // actions swipe to y 35 and y 435, as rootCommands expects.
        p.edit().putInt("scroll_distance_singlepress_portrait", 200).commit(); // on the 320x470 screen
        for (int code : codes) {
            // commit writes the preference synchronously, so the code is stored before
            // handleSqueeze reads it.
            p.edit().putInt("singlepress", code).commit();
            // A new ActionManager is built for each code, and every code is handled as a single
            // press.
            new ActionManager(c).handleSqueeze("singlepress");
        }
    }

    // squeezes with a test double in place of a system service, then puts the original back
    private void squeezeWith(String name, Class<? extends IInterface> type, IInterface service, int code) {
        // binderServices is a private static map in ShadowServiceManager. It is read by reflection
        // so the entry that addBinderService replaces can be put back afterwards.
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        Object original = services.get(name);
        ShadowServiceManager.addBinderService(name, type, service);
        try {
            squeeze(code);
        } finally {
            // finally restores the earlier entry even when the squeeze throws; if the name had no
            // entry before, null is put back.
            services.put(name, original);
        }
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // unread start, or null when none is left.
        return app.getNextStartedActivity();
    }

    private Intent broadcast() {
        // Returns the most recent broadcast; with no broadcast sent, get(-1) throws
        // IndexOutOfBoundsException.
        List<Intent> all = app.getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    private void onTop(String pkg) {
        // The foreground event is dated one second in the past, so it already exists when the
        // action queries recent usage for the app on top.
        shadowOf(c.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private void install(String pkg, Intent intent) {
        // A ResolveInfo naming pkg and the activity pkg.Main makes the intent resolve to that
        // package.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    private void installLauncher(String pkg) {
        // Makes pkg resolvable as an app with a launcher activity: MAIN plus LAUNCHER, limited to
        // that package.
        install(pkg, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg));
    }

    @Test
    public void mediaKeys() {
        // Codes 8, 9 and 10 are expected to dispatch play/pause, previous and next, in that order.
        squeeze(8, 9, 10);
        List<Integer> down = new ArrayList<>();
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Only ACTION_DOWN events are kept, so a key sent as a down and an up pair counts
            // once.
            if (e.getAction() == KeyEvent.ACTION_DOWN) down.add(e.getKeyCode());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_NEXT), down);
    }

    @Test
    public void volumeSteps() {
        // The maximum is read from the stream, so the clamping cases hold whatever its range is.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // code, volume before, volume after
        int[][] cases = {{200, 7, 8}, {201, 7, 9}, {201, max - 1, max}, {202, 7, 11}, {202, max - 2, max},
                {300, 7, 6}, {301, 7, 5}, {301, 1, 0}, {302, 7, 3}, {302, 3, 0}};
        // Each case sets the start volume and then squeezes once. For example, {202, max - 2, max}
        // raises by 4 from two below the maximum and stops at max, and {302, 3, 0} lowers by 4
        // from 3 and stops at 0.
        for (int[] k : cases) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, k[1], 0);
            squeeze(k[0]);
            assertEquals("action " + k[0], k[2], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void settingsToggles() throws Exception {
        // Auto-rotate starts at 0. Code 2 must leave it at 1, and code 29 then at 0.
        squeeze(2);
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
        squeeze(29);
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0));
        squeeze(3); // from auto to the lowest manual level
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // Code 3 leaves auto brightness for manual mode at level 1, the lowest manual level.
        assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // Code 11 switches between a 999999999 ms timeout and the value that was set before, so
        // the earlier 30000 must be remembered across the two squeezes.
        squeeze(11);
        assertEquals(999999999, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        squeeze(11);
        assertEquals(30000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // Code 18 writes the policy_control global setting with the exact string asserted below.
        squeeze(18);
        assertEquals("immersive.full=apps,-com.google.android.googlequicksearchbox", Settings.Global.getString(cr, "policy_control"));
        // with every brightness level switched off, a squeeze still returns
        p.edit().putString("brightness_states", "false,false,false,false,false,false").commit();
        // The cycle runs on a daemon thread that the test joins for at most 5 s. A loop that never
        // finds an enabled level then fails the assertion instead of hanging the run, and the
        // daemon flag keeps the stuck thread from holding the JVM open.
        Thread cycle = new Thread(() -> new BrightnessCycleAction().perform(c, "singlepress", ActionManager.Orientation.PORTRAIT, null));
        cycle.setDaemon(true);
        cycle.start();
        cycle.join(5000);
        assertFalse(cycle.isAlive());
    }

    @Test
    public void statusBeforeAnyPerformReadsTheDevice() {
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setMicrophoneMute(true);
        String enabled = c.getString(R.string.enabled);
        // No action has been performed, so each status must come from the device state set just
        // above. A vibrating ringer and a muted microphone are both expected to read as enabled.
        assertEquals(enabled, new RingerToggleAction().getStatus(c));
        assertEquals(enabled, new MicMuteToggleAction().getStatus(c));
        assertEquals(enabled, new DoNotDisturbToggle().getStatus(c));
        // For these three toggles only a non-null status is required.
        for (EdgeAction toggle : new EdgeAction[]{new BluetoothToggleAction(), new WifiToggleAction(), new NfcToggle()}) {
            assertNotNull(toggle.getStatus(c));
        }
    }

    @Test
    public void hotspotAsksTheTetheringServiceForWifiTethering() throws Exception {
        List<Integer> requested = new ArrayList<>();
        // The replacement connector records the tetheringType of each request. Code 41 is expected
        // to request type 0, TetheringManager.TETHERING_WIFI, exactly once.
        squeezeWith(Context.TETHERING_SERVICE, ITetheringConnector.class, new ITetheringConnector.Default() {
            @Override
            public void startTethering(TetheringRequestParcel request, String pkg, String tag, IIntResultListener listener) {
                requested.add(request.tetheringType);
            }
        }, 41);
        // the tethering manager reaches the service from a thread of its own
        for (int i = 0; i < 100 && requested.isEmpty(); i++) Thread.sleep(50);
        // The loop above waits at most 100 × 50 ms = 5 s for the request to arrive.
        assertEquals(Arrays.asList(0), requested);
    }

    @Test
    public void cameraOpensFromTheServiceOnAPixelWithoutRoot() {
        // The build's manufacturer and model are set so the action takes its device-specific path;
        // root stays off, so the camera must be opened through an intent.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 3");
        // Some app must resolve ACTION_IMAGE_CAPTURE for the camera action to find a camera.
        install("com.cam", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        squeeze(4);
        Intent camera = started();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        // The start comes from a non-activity context, so FLAG_ACTIVITY_NEW_TASK must be set on
        // the intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void systemServiceToggles() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // From RINGER_MODE_NORMAL, code 5 must switch to vibrate.
        squeeze(5);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        squeeze(6);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        WifiManager wifi = c.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        squeeze(7);
        assertTrue(wifi.isWifiEnabled());
        // The sync setting is read first because code 19 is expected to invert it.
        boolean sync = ContentResolver.getMasterSyncAutomatically();
        squeeze(19);
        assertEquals(!sync, ContentResolver.getMasterSyncAutomatically());
        // Camera "0" is registered with a flash unit so that code 23 has a torch to switch on.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = c.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);
        squeeze(23);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        squeeze(36);
        assertTrue(audio.isMicrophoneMute());
        // The second squeeze with code 36 unmutes the microphone again, and the audio mode must be
        // back at MODE_NORMAL.
        squeeze(36);
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        ShadowTelephonyManager phone = shadowOf(c.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Code 37 during a ringing call mutes the ring stream. When the call goes idle and the
        // main looper runs its posted work, the ringer is unmuted.
        squeeze(37);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        // the next call, with the ringer muted by the user, leaves it muted
        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        // Code 43 sets the interruption filter to alarms only.
        squeeze(43);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, c.getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        // Code 103 must leave the keyguard locked.
        squeeze(103);
        assertTrue(c.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // A connected listener holding one active notification gives code 32 something to clear.
        // The static notification list must then be empty, and the listener is disconnected
        // afterwards.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onListenerConnected();
        shadowOf(listener).addActiveNotification(c.getPackageName(), 1, new Notification());
        squeeze(32);
        assertEquals(0, NotificationListener.getNotifications().length);
        listener.onListenerDisconnected();
        Account account = new Account("a", "t");
        shadowOf(AccountManager.get(c)).addAccount(account);
        // The sync adapter type uses authority "auth" and account type "t", matching the account
        // just added, so code 20 has an account and authority to request a sync for.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType("auth", "t", false, true)});
        squeeze(20);
        // The status is polled for up to 5 s, because the sync request may be recorded after
        // handleSqueeze returns.
        for (int i = 0; i < 100 && ShadowContentResolver.getStatus(account, "auth", true).syncRequests == 0; i++) Thread.sleep(50);
        assertEquals(1, ShadowContentResolver.getStatus(account, "auth", true).syncRequests);
    }

    @Test
    public void rootCommands() throws Exception {
        // Root is switched on, so the actions issue shell commands. ActionManagerTest.rootCommands
        // captures those commands and returns them as a log.
        p.edit().putBoolean("root_enabled", true).commit();
        onTop("com.cam");
        install("com.cam", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        String log = ActionManagerTest.rootCommands(() -> {
            squeeze(1, 13, 105, 14, 15, 27, 39, 40, 42, 108, 4, 102, 100, 31, 30);
            // The main looper is idled inside the capture, so commands from work posted there also
            // land in the log.
            shadowOf(getMainLooper()).idle();
        });
        // matches needs the whole log to fit. "." does not match a newline, so only the rest of
        // the final sed line is left open. The swipes run from the centre 160,235 up and down by
        // the 200 pixels that squeeze sets.
        assertTrue(log, log.matches("input keyevent 26\nservice call phone 4\nservice call phone 5\n"
                + "input keyevent 187\ninput keyevent 4\ninput keyevent 120\n"
                + "settings put secure night_display_activated 1\n"
                + "settings put secure accessibility_display_inversion_enabled 1\n"
                + "settings put secure doze_always_on 1\nam force-stop com.cam\ninput keyevent 27\n"
                + "input swipe 160 235 160 35\ninput swipe 160 235 160 435\n"
                + "settings put global low_power 1\nsvc nfc enable\nsed -i .*nfc_on.*"));
        // The first broadcast sent during these actions must be addressed to the app's own
        // package.
        assertEquals(c.getPackageName(), app.getBroadcastIntents().get(0).getPackage());
    }

    @Test
    public void accessibilityActions() {
        // The accessibility service is created first, so the actions find a running service to
        // perform global actions and gestures.
        ServiceController<ActionAccessibilityService> service = Robolectric.buildService(ActionAccessibilityService.class).create();
        ActionAccessibilityService s = service.get();
        squeeze(15, 14, 26, 17, 109, 44, 31, 30);
        // Codes 15, 14, 26, 17, 109 and 44 give the six global actions in order, and codes 31 and
        // 30 give the two dispatched gestures.
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_NOTIFICATIONS,
                GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, GLOBAL_ACTION_LOCK_SCREEN, GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(s).getGlobalActionsPerformed());
        assertEquals(2, shadowOf(s).getGesturesDispatched().size());
        // The second squeeze with code 44 broadcasts ACTION_CLOSE_SYSTEM_DIALOGS instead of
        // opening the notifications again.
        squeeze(44); // the panel toggle closes the second time
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcast().getAction());
        service.destroy();
    }

    @Test
    public void statusPopupsShowOnlyWhatTheActionChanged() {
        ShadowSettings.setCanDrawOverlays(false); // one-shot actions need no overlay for their status
        // Codes 35 and 41 must show neither a toast nor an overlay view.
        squeeze(35, 41);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(WindowManager.class))).getViews().isEmpty());
        // state_notification_type 1 makes the status show as a toast, which the assertion below
        // reads.
        p.edit().putInt("state_notification_type", 1).commit();
        LocationManager lm = c.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and network location is not, so the toast must report GPS as enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // SDK 35 asks the location service, whose stand-in here answers as the LocationManager does
        squeezeWith(Context.LOCATION_SERVICE, ILocationManager.class, new ILocationManager.Default() {
            @Override
            public boolean isProviderEnabledForUser(String provider, int user) {
                return lm.isProviderEnabled(provider);
            }
        }, 101); // SDK 35 ignores the toggle
        assertEquals(c.getString(R.string.gps) + " " + c.getString(R.string.enabled), ShadowToast.getTextOfLatestToast());
        // the assistant's last fallback, started from a context that is no activity (the service)
        app.checkActivities(true);
        String search = "com.google.android.googlequicksearchbox";
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(new ComponentName(search, search + ".VoiceSearchActivity"));
        squeeze(12);
        // Code 12 starts from the service's context, which is no activity, so the intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void screenshotActivityAsksConsentAndFinishesWhenRefused() {
        // setup runs the activity through resume, so the consent request has already been started
        // when the activity is read.
        ScreenshotActivity a = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(c.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), consent.getComponent());
        // Refusing consent returns RESULT_CANCELED, and the activity must then finish.
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchesAndBroadcasts() {
        squeeze(16);
        // Code 16 starts the sidebar as a service, not as an activity.
        assertEquals(sidebar.class.getName(), app.getNextStartedService().getComponent().getClassName());
        squeeze(27);
        assertEquals(ScreenshotActivity.class.getName(), started().getComponent().getClassName());
        squeeze(34);
        assertEquals(Settings.Panel.ACTION_WIFI, started().getAction());
        squeeze(104);
        Intent selfie = started();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, selfie.getAction());
        assertEquals(1, selfie.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        squeeze(12);
        assertEquals("android.intent.action.SEARCH_LONG_PRESS", started().getAction());
        squeeze(45);
        assertEquals("com.htc.quicklauncher.action.EDGE_SENSE_EX", started().getAction());
        // Nothing is installed for codes 106 and 28, so each must toast app_not_found instead of
        // starting anything.
        for (int code : new int[]{106, 28}) {
            squeeze(code);
            assertEquals(c.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        }
        installLauncher("com.google.android.apps.tachyon");
        // Once a launcher for the package is installed, code 106 starts it.
        squeeze(106);
        assertEquals("com.google.android.apps.tachyon", started().getComponent().getPackageName());
        installLauncher("com.app");
        // Code 25 launches the package in app_short. Code 21 parses shortcut_short as an intent
        // URI, so the started intent has action x.y.
        p.edit().putString("app_short", "com.app").putString("shortcut_short", "intent:#Intent;action=x.y;end").commit();
        squeeze(25);
        assertEquals("com.app", started().getComponent().getPackageName());
        squeeze(21);
        assertEquals("x.y", started().getAction());
        long now = System.currentTimeMillis();
        String[] recent = {"com.z", "com.y", "com.x"};
        // lastTimeUsed is now-3000 for com.z, now-2000 for com.y and now-1000 for com.x, so com.x
        // is most recent. With com.x on top, code 22 must start com.y, the next most recent app.
        for (int i = 0; i < 3; i++) {
            shadowOf(c.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(recent[i]).setFirstTimeStamp(now - 9000)
                            .setLastTimeStamp(now - 100).setLastTimeUsed(now - 3000 + i * 1000).build());
        }
        onTop("com.x");
        installLauncher("com.y");
        squeeze(22);
        assertEquals("com.y", started().getComponent().getPackageName());
        squeeze(33);
        // Code 33 finds no gestures to run and toasts no_gestures_found.
        assertEquals(c.getString(R.string.no_gestures_found), ShadowToast.getTextOfLatestToast());
        squeeze(35);
        assertEquals("com.htc.intent.action.ONE_HANDED_MODE", broadcast().getAction());
        squeeze(38);
        // Code 38 broadcasts a bundle whose squeeze-type extra is the preference key that
        // triggered it, here "singlepress".
        assertEquals("singlepress", broadcast().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
                .getString("eu.ralvavik.edgesenseplus.extra.SQUEEZE_TYPE"));
    }
}
