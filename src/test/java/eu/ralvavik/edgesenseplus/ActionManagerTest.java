/*
 * Drives ActionManager.handleSqueeze under Robolectric and reads which action it picked from the
 * music volume, since each volume action moves it by a known step from 7. The tests write gesture
 * keys into the default shared preferences with put, then set system state through shadows
 * (keyguard, screen, playing media, sensors, usage events, app-op modes) and check which key wins.
 * Sensor readings come from a feeder thread that waits until a listener is registered. Root
 * commands are read back from the file the SU_LOG environment variable names, by comparing its
 * lines before and after a squeeze.
 */
package eu.ralvavik.edgesenseplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import eu.ralvavik.edgesenseplus.services.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionManagerTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
    private final AudioManager am = c.getSystemService(AudioManager.class);
    /**
     * ActionManager's sensor listeners register here, which is how the feeder knows when to send.
     */
    private final ShadowSensorManager sensors = shadowOf(c.getSystemService(SensorManager.class));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    @Before
    public void setUp() {
        // Both sensors are added before each test, so the SensorManager the code under test
        // queries lists an accelerometer and a proximity sensor.
        sensors.addSensor(accelerometer);
        sensors.addSensor(proximity);
    }

    /**
     * Takes alternating key and value pairs. The runtime type of each value picks the editor
     * method, so 0 and -1 are stored as ints and true as a boolean, and anything else is cast to
     * String. An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private void put(Object... kv) {
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) e.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        e.commit();
    }

    // The music volume tells which action ran: 200 +1, 201 +2, 202 +4, 300 -1, 301 -2, 302 -4.
    // The constructor waits for one reading of each enabled sensor: they come from another thread.
    private int squeeze(String source, float[] accel, float[] prox) {
        // Resetting to 7 on every call makes the return value the step of this squeeze alone.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Polls every 5 ms until a listener appears. If it is interrupted, it still sends the
        // readings.
        Thread feeder = new Thread(() -> {
            try {
                while (sensors.getListeners().isEmpty()) Thread.sleep(5);
            } catch (Exception ignored) {
            }
            if (accel != null) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, accel).build());
            if (prox != null) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, prox).build());
        });
        // The thread starts only when a reading is given. Every test that passes none also leaves
        // enable_gsensor and pocket_detection off, so the constructor has no reading to wait for.
        if (accel != null || prox != null) feeder.start();
        new ActionManager(c).handleSqueeze(source);
        // Example: action 202 raises 7 to 11, so 4 is returned.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) - 7;
    }

    private int squeeze(String source) {
        return squeeze(source, null, null);
    }

    @Test
    public void screenOffKeysApplyOnlyWhileOffOrLocked() {
        // The _screen_off key applies only while the keyguard is locked or the screen is not
        // interactive.
        put("singlepress", 201, "singlepress_screen_off", 202);
        assertEquals(2, squeeze("singlepress"));
        shadowOf(c.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(4, squeeze("singlepress"));
        // 0 in the _screen_off key falls back to the plain key, and -1 runs nothing.
        put("singlepress_screen_off", 0);
        assertEquals(2, squeeze("singlepress"));
        put("singlepress_screen_off", -1);
        assertEquals(0, squeeze("singlepress"));
        // With disable_screen_off_gestures set, a locked phone whose screen is on still runs the
        // plain key. Once the screen is off, no action runs.
        put("singlepress_screen_off", 0, "disable_screen_off_gestures", 1);
        assertEquals(2, squeeze("singlepress")); // locked, screen on
        shadowOf(c.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertEquals(0, squeeze("singlepress"));
    }

    @Test
    public void orientationKeysFromTheAccelerometer() {
        // Gravity along x reads as landscape, along z as flat and along y as upright.
        float[] landscape = {9.8f, 0, 0}, flat = {0, 0, 9.8f}, upright = {0, 9.8f, 0};
        put("enable_gsensor", true, "longpress", 201, "longpress_landscape", 202, "longpress_flat", 301);
        assertEquals(4, squeeze("longpress", landscape, null));
        assertEquals(-2, squeeze("longpress", flat, null));
        assertEquals(2, squeeze("longpress", upright, null));
        shadowOf(c.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // While locked, longpress_flat_screen_off wins over longpress_flat, and -1 in
        // longpress_landscape_screen_off blocks the squeeze.
        put("longpress_flat_screen_off", 302, "longpress_landscape_screen_off", -1, "longpress_landscape", 0);
        assertEquals(-4, squeeze("longpress", flat, null));
        assertEquals(0, squeeze("longpress", landscape, null));
        put("longpress_landscape_screen_off", 0);
        assertEquals(2, squeeze("longpress", landscape, null)); // no landscape action: the plain key
    }

    @Test
    public void pocketDropsTheSqueezeWhenNear() {
        put("pocket_detection", true, "singlepress", 201);
        // A proximity value of 0 counts as near and drops the squeeze. A value of 5 lets it run.
        assertEquals(0, squeeze("singlepress", null, new float[]{0}));
        assertEquals(2, squeeze("singlepress", null, new float[]{5}));
    }

    @Test
    public void mediaBehaviours() {
        put("singlepress", 201, "doublepress", 301, "media_control_short", 202);
        // With behaviour 2, media_control_short replaces singlepress only while music is active.
        put("media_controls_behavior", 2);
        assertEquals(2, squeeze("singlepress")); // nothing plays
        shadowOf(am).setIsMusicActive(true);
        assertEquals(4, squeeze("singlepress"));
        assertEquals(-2, squeeze("doublepress")); // media_control_double 0 keeps the configured one
        // Behaviour 1 also needs the screen off, even though music is still active.
        put("media_controls_behavior", 1);
        assertEquals(2, squeeze("singlepress")); // screen on
        shadowOf(c.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertEquals(4, squeeze("singlepress"));
        // 3 and 4: a playing or paused session whose app has a notification posted
        put("media_controls_behavior", 4);
        assertEquals(2, squeeze("singlepress"));
        // This session has no playback state and its package has no notification. Its presence
        // shows that the search moves on to later controllers.
        MediaController other = new MediaSession(c, "other").getController(); // listed first, no notification
        shadowOf(other).setPackageName("com.other");
        shadowOf(c.getSystemService(MediaSessionManager.class)).addController(other);
        MediaController controller = new MediaSession(c, "test").getController();
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1).build());
        shadowOf(c.getSystemService(MediaSessionManager.class)).addController(controller);
        // The paused session's package has no notification visible yet, because no listener is
        // connected.
        assertEquals(2, squeeze("singlepress")); // listener not connected
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onListenerConnected();
        // The notification is posted under the app's own package, which owns the "test" session.
        shadowOf(listener).addActiveNotification(c.getPackageName(), 1, new Notification());
        assertEquals(4, squeeze("singlepress"));
        // Behaviour 3 also takes the media key once the screen is back on.
        put("media_controls_behavior", 3);
        shadowOf(c.getSystemService(PowerManager.class)).setIsInteractive(true);
        assertEquals(4, squeeze("singlepress"));
        listener.onListenerDisconnected();
    }

    @Test
    public void missingPermissionSkipsTheActionAndStatusShowsAsToastOrOverlay() {
        // Action 2 toggles auto-rotation, which needs the write-settings app op.
        put("singlepress", 2); // rotation: needs to write system settings, shows its state
        squeeze("singlepress");
        // Without the app op, the toast reports the missing permission and ACCELEROMETER_ROTATION
        // stays 0.
        assertEquals(c.getString(R.string.permissions_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Settings.System.getInt(c.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // state_notification_type 1 reports the new state as a toast.
        put("state_notification_type", 1);
        squeeze("singlepress");
        assertEquals(c.getString(R.string.rotate) + " " + c.getString(R.string.enabled), ShadowToast.getTextOfLatestToast());
        // Type 0 with overlay permission reports through a popup window instead. The second toggle
        // turns rotation back off, so the newest view reads disabled.
        ShadowSettings.setCanDrawOverlays(true);
        put("state_notification_type", 0);
        squeeze("singlepress");
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(WindowManager.class))).getViews();
        TextView text = views.get(views.size() - 1).findViewById(R.id.popup_text);
        assertEquals(c.getString(R.string.rotate) + " " + c.getString(R.string.disabled), text.getText().toString());
    }

    /**
     * Records a move to the foreground one second ago for pkg, which is how a test sets the app in
     * front.
     */
    private void onTop(String pkg) {
        shadowOf(c.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis() - 1000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void perAppEntries() {
        // 1000 sends singlepress to per_app_singlepress. With no such key, nothing runs.
        put("singlepress", 1000);
        assertEquals(0, squeeze("singlepress")); // no per-app setting
        // Entries are split by ';' and package from action by ','. The "x" entry is used when no
        // package matches. com.a is listed twice, with 202 before 301.
        put("per_app_singlepress", "x,201;com.a,202;com.b,302;com.a,301");
        assertEquals(2, squeeze("singlepress"));
        onTop("com.b");
        // com.b maps to 302, which lowers the volume by 4.
        assertEquals(-4, squeeze("singlepress"));
        onTop("com.a");
        assertEquals(4, squeeze("singlepress")); // first match
    }

    /**
     * Returns every line of the log, or an empty list while the file does not exist.
     */
    private static List<String> suLog() throws Exception {
        Path log = Paths.get(System.getenv("SU_LOG"));
        return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<>();
    }

    // runs the squeeze and returns the root command lines it added to the su stand-in's log
    public static String rootCommands(Runnable r) throws Exception {
        List<String> before = suLog();
        r.run();
        List<String> after = before;
        // Polls up to 100 times, 50 ms apart, about 5 s in all. It stops as soon as the line count
        // changes, since the command can be logged after r returns.
        for (int i = 0; i < 100 && after.size() == before.size(); i++) {
            Thread.sleep(50);
            after = suLog();
        }
        // Joins only the new lines. If the log never grew, the result is an empty string.
        return String.join("\n", after.subList(before.size(), after.size()));
    }

    @Test
    public void shellCommandArgument() throws Exception {
        // Action 107 runs the text stored in longpress_command as a root command.
        put("longpress", 107, "longpress_command", "echo long");
        assertEquals("echo long", rootCommands(() -> squeeze("longpress")));
        // per-app: the default entry's argument, or the matching entry's with ; and , restored
        put("longpress", 1000, "per_app_longpress", "x,107,echo base;com.a,107,echo a\u2020echo b\u00bfc");
        assertEquals("echo base", rootCommands(() -> squeeze("longpress")));
        onTop("com.a");
        assertEquals("echo a;echo b,c", rootCommands(() -> squeeze("longpress")));
    }
}
