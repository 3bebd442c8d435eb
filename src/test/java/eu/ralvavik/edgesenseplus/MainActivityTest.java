/*
 * Operates MainActivity's preference screen as a user would, then checks the result through
 * ActionManager, EdgeSensePlusService or the root command log, so each test runs from the settings
 * UI to the action that follows. open builds the activity and finds the PreferenceFragment in
 * main_content. pick and choose tap rows in the list and action dialogs, and idle runs the
 * main-looper work those taps post. Activities started for a result (app picker, shortcut creator,
 * sound chooser) are answered by hand through receiveResult. Root commands are confirmed by
 * polling the file named by SU_LOG.
 */
package eu.ralvavik.edgesenseplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.ralvavik.edgesenseplus.fragments.SidebarSettingsFragment;
import eu.ralvavik.edgesenseplus.services.EdgeSensePlusService;
import eu.ralvavik.edgesenseplus.utils.Helper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the screen writes, so values committed before open show up in its lists.
     */
    final SharedPreferences prefs = Helper.getSharedPreferences(app);
    MainActivity activity;
    PreferenceFragment screen;

    void open() {
        // setup carries the activity through create, start and resume, so the fragment is attached
        // before it is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    static void idle() {
        // Runs every task due on the main looper, such as work posted by dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListPreference list(String key) {
        return (ListPreference) screen.findPreference(key);
    }

    /** Opens the list's dialog and taps the row of the action code, as the user does. */
    void pick(String key, String code) {
        ListPreference list = list(key);
        list.performClick(screen.getPreferenceScreen());
        ListView rows = ((AlertDialog) list.getDialog()).getListView();
        // The row index is the code's position in the entry values. A code that is not listed
        // gives -1, and getView then fails.
        int row = Arrays.asList(list.getEntryValues()).indexOf(code);
        // getView with no recycled view builds the row, and clicking it selects the value the way
        // a tap does.
        rows.getAdapter().getView(row, null, rows).performClick();
        idle();
    }

    static final Path SU_LOG = Paths.get(System.getenv("SU_LOG"));

    static boolean rootRan(String command) throws Exception {
        // Checks up to 300 times, with a 10 ms sleep after each check, about 3 s in all. A line
        // must equal the command exactly.
        for (int i = 0; i < 300; i++, Thread.sleep(10)) {
            if (Files.exists(SU_LOG) && Files.readAllLines(SU_LOG).contains(command)) return true;
        }
        return false;
    }

    @Test
    public void opensOnTheGestureListsShowingWhatIsStored() {
        prefs.edit().putInt("longpress", 8).commit();
        open();
        assertSame(activity, MainActivity.currentActivity);
        assertEquals("8", list("longpress").getValue());
        // Code 8 is shown by its label, not its number.
        assertEquals("Play / pause", list("longpress").getSummary().toString());
        assertNotNull(list("doublepress_screen_off"));

        // a collapsed group shows its settings once its header is tapped
        assertNull(screen.findPreference("disable_screen_off_gestures"));
        screen.findPreference("misc").getView(null, new ListView(activity))
                .findViewById(R.id.content).performClick();
        screen.findPreference("disable_screen_off_gestures").performClick(screen.getPreferenceScreen());
        // The switch is stored as the int 1, not as a boolean.
        assertEquals(1, prefs.getInt("disable_screen_off_gestures", 0));

        screen.findPreference("sidebar").performClick(screen.getPreferenceScreen());
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content)
                instanceof SidebarSettingsFragment);
    }

    @Test
    public void pickedActionIsStoredAsTheIntThatActionManagerPerforms() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        open();
        // The picked code is stored as an int, and the summary shows its label.
        pick("singlepress", "202");
        assertEquals(202, prefs.getInt("singlepress", 0));
        assertEquals("Volume up by 4", list("singlepress").getSummary().toString());
        new ActionManager(app).handleSqueeze("singlepress");
        // 202 raises the volume from 7 to 11, so ActionManager reads the same value the list
        // wrote.
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // an action lacking a permission leads to its settings screen; a double press shows its info
        pick("doublepress", "16");
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:" + app.getPackageName(), grant.getDataString());
        // The double press also shows an info dialog with a "don't show again" box.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dont_show_again));
    }

    @Test
    public void pickedAppAndShortcutAreStoredWhereTheirActionsReadThem() throws Exception {
        String pkg = "com.example.music";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Music";
        // Installs a labelled app with a launcher activity, plus a separate home activity, so the
        // picker has rows to list.
        pm.installPackage(info);
        addActivity(pm, new ComponentName(pkg, pkg + ".Main"), Intent.CATEGORY_LAUNCHER);
        addActivity(pm, new ComponentName("com.example.home", "Home"), Intent.CATEGORY_HOME);
        // A second key already set to 25 shows that one picked app serves both keys: both
        // summaries read "Music".
        prefs.edit().putInt("singlepress_screen_off", 25).commit();
        open();

        pick("singlepress", "25");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SingleAppPicker picker = Robolectric.buildActivity(SingleAppPicker.class, request.intent).setup().get();
        ListView apps = picker.findViewById(R.id.list);
        // The picker fills its list later. The test idles up to 300 times, 10 ms apart, until an
        // adapter is set.
        for (int i = 0; i < 300 && apps.getAdapter() == null; i++, Thread.sleep(10)) idle();
        int row = 0;
        while (!pkg.equals(((SingleAppPicker.AppEntry) apps.getAdapter().getItem(row)).packageName)) row++;
        apps.performItemClick(null, row, row);
        // Hands the picker's result intent back to the activity that asked for it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Music", list("singlepress").getSummary().toString());
        assertEquals("Music", list("singlepress_screen_off").getSummary().toString());

        pick("longpress", "21");
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Action 21 asks for a shortcut through a chooser wrapping ACTION_CREATE_SHORTCUT.
        assertEquals(Intent.ACTION_CREATE_SHORTCUT,
                ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent shortcut = new Intent("com.example.music.PLAYLIST").setPackage(pkg);
        // The returned shortcut intent is what the long press later starts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut));

        ActionManager actions = new ActionManager(app);
        actions.handleSqueeze("singlepress");
        // The single press launches the picked app's activity.
        assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        actions.handleSqueeze("longpress");
        assertEquals("com.example.music.PLAYLIST", shadowOf(app).getNextStartedActivity().getAction());
    }

    static void addActivity(ShadowPackageManager pm, ComponentName component, String category) {
        // Registers the activity with a MAIN filter in the given category and in DEFAULT, so
        // intent queries resolve it.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void commandAndSystemUiSettingsReachTheRootShell() throws Exception {
        // Clearing the log keeps lines from earlier runs from satisfying rootRan.
        Files.deleteIfExists(SU_LOG);
        // expanded_system_mod keeps its group open, so list finds long_squeeze_duration.
        prefs.edit().putBoolean("root_enabled", true).putBoolean("expanded_system_mod", true).commit();
        open();
        // 107 opens a text dialog. Its positive button stores the command that the long press then
        // runs as root.
        pick("longpress", "107");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("echo squeezed");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        new ActionManager(app).handleSqueeze("longpress");
        assertTrue(rootRan("echo squeezed"));

        ListPreference duration = list("long_squeeze_duration");
        duration.performClick(screen.getPreferenceScreen());
        AlertDialog choices = (AlertDialog) duration.getDialog();
        // Picking 900 sends it to the system settings through a root command.
        shadowOf(choices).clickOnItem(duration.findIndexOfValue("900"));
        choices.dismiss(); // the list posts this to a window that is never attached here
        idle();
        assertTrue(rootRan("settings put system long_squeeze_duration 900"));
    }

    /** Taps the action of that code in the action dialog that a gesture or per-app entry shows. */
    static void choose(String code) {
        // The second list of getPossibleActions holds the codes in dialog order, so a code's index
        // is its row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Helper.getPossibleActions(RuntimeEnvironment.getApplication()).second.indexOf(code));
        idle();
    }

    /** The module's squeeze: the service start. */
    void squeeze(String gesture) {
        prefs.edit().putLong("last_press", System.currentTimeMillis() - 1000).commit();
        // Starts EdgeSensePlusService with the gesture extra, which is how the module reports a
        // squeeze, and calls onStartCommand directly.
        Robolectric.buildService(EdgeSensePlusService.class, new Intent().putExtra("gesture", gesture))
                .create().startCommand(0, 1);
    }

    static void drawStroke(View view) {
        long t = SystemClock.uptimeMillis();
        // The stroke is an L shape. It starts at (100, 100) and runs ten 10 ms moves right to
        // (300, 100). Then ten more go right 20 and down 30 each, to (500, 400), and it lifts at
        // 210 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    100 + 20 * i, 100 + (i > 10 ? 30 * (i - 10) : 0), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 500, 400, 0));
        // Advances the looper a full second, so work delayed after the stroke ends has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void recordedGestureRunsItsActionFromTheGesturePanel() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        prefs.edit().putBoolean("expanded_misc", true).putInt("singlepress", 33).commit();
        // Overlay permission lets the gesture panel be added as a window.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        screen.findPreference("record_gesture").performClick(screen.getPreferenceScreen());
        drawStroke(ShadowDialog.getLatestDialog().findViewById(R.id.gestureoverlayview));
        // Binds the drawn stroke to action 202.
        choose("202");

        squeeze("singlepress");
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        // Code 33 showed a panel with a gesture overlay. Drawing the same stroke there runs 202,
        // so the volume rises from 7 to 11.
        drawStroke(windows.get(windows.size() - 1).findViewById(R.id.gestureoverlayview));
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void squeezeSoundSwitchTakesTheChosenSound() throws Exception {
        prefs.edit().putBoolean("expanded_misc", true).putInt("singlepress", 202).commit();
        open();
        SwitchPreference sound = (SwitchPreference) screen.findPreference("short_squeeze_sound");
        // Turning the switch on first asks for an audio file. Cancelling leaves the switch off.
        sound.performClick(screen.getPreferenceScreen());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("audio/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("short_squeeze_sound", false));

        Uri chosen = Uri.parse("content://media/audio/1");
        byte[] bytes = {1, 2, 3};
        // Makes the chosen URI readable through the content resolver with three known bytes.
        shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(bytes));
        screen.findPreference("short_squeeze_sound").performClick(screen.getPreferenceScreen());
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        File file = new File(app.getFilesDir(), "squeeze_sound_short.mp3");
        // The picked sound is copied byte for byte into the app's files directory.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertTrue(((SwitchPreference) screen.findPreference("short_squeeze_sound")).isChecked());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A 500 ms duration is registered for the file, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The squeeze plays the copied sound, so the first player created reaches STARTED.
        squeeze("singlepress");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    void onTop(String pkg) {
        // Records pkg as moving to the foreground at the current time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void perAppActionsSetInTheSettingsFollowTheAppInFront() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Foreground detection reads usage events, which needs this app op.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        prefs.edit().putBoolean("root_enabled", true).commit();
        open();
        // 1000 opens the per-app editor. Its first choice is the default, stored under "x".
        pick("singlepress", "1000");
        choose("201"); // the default
        for (String[] app : new String[][]{{"com.a", "202"}, {"com.b", "107"}}) {
            // The positive button adds an entry. It asks SingleAppPicker for a package, then shows
            // the action dialog for it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SingleAppPicker.class.getName(), request.intent.getComponent().getClassName());
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("package", app[0]));
            choose(app[1]);
        }
        AlertDialog command = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(command).getView()).setText("echo a;echo b,c");
        command.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The negative button closes the editor, after which the entries are stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("x,201;com.a,202;com.b,107,echo a\u2020echo b\u00bfc", prefs.getString("per_app_singlepress", null));

        int[] volumes = new int[2];
        for (int i = 0; i < 2; i++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
            squeeze("singlepress");
            volumes[i] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            onTop("com.a");
        }
        // No app is in front for the first squeeze, so the default 201 gives 9. With com.a in
        // front, 202 gives 11.
        assertArrayEquals(new int[]{9, 11}, volumes);
        onTop("com.b");
        // With com.b in front, the stored command runs as root with its separators restored.
        assertEquals("echo a;echo b,c", ActionManagerTest.rootCommands(() -> squeeze("singlepress")));
    }
}
