/*
 * Opens the sidebar with root enabled, the toggles panel on, the apps panel off and a fixed toggle
 * order. It then taps each toggle and checks both the system state it changed and the icon it now
 * shows. The setup stores ORDER under toggles and toggles_all, so a child's index in the Toggles
 * panel equals its index in ORDER, which icon relies on. assertShows compares the shown icon's
 * centre pixel with the icon the toggle class draws for the expected state, and tap chains click,
 * looper idle, setting check and icon check. A second test changes state from outside and checks
 * that the panel follows broadcasts and content observers.
 */
package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.sidebar;
import eu.ralvavik.edgesenseplus.sidepanel.apps.Toggles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class TogglesTest {
    /**
     * The same order is written to both preference keys, so every listed toggle is enabled and
     * placed at its ORDER index.
     */
    private static final List<String> ORDER = Arrays.asList("ScreenOn", "Brightness", "Flashlight", "Rotation",
            "AutoSync", "Bluetooth", "SilentMode", "VibrationMode", "GPS");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private ServiceController<sidebar> service;
    private Toggles panel;

    @Before
    public void openTogglesPanel() {
        String order = String.join("|", ORDER);
        prefs.edit().putBoolean("root_enabled", true).putBoolean("enableapps", false).putBoolean("enabletoggles", true)
                .putString("toggles", order).putString("toggles_all", order).commit();
        service = Robolectric.buildService(sidebar.class, new Intent()).create().startCommand(0, 1);
        View window = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE)))
                .getViews().get(0);
        ViewGroup contents = window.findViewById(R.id.panelcontents);
        for (int i = 0; i < contents.getChildCount(); i++)
            if (contents.getChildAt(i) instanceof Toggles) panel = (Toggles) contents.getChildAt(i);
    }

    private View icon(String name) {
        return panel.getChildAt(ORDER.indexOf(name)).findViewById(R.id.appicon);
    }

    /**
     * Only the centre pixel is compared, so two icons count as equal when their middles match;
     * both drawables must be BitmapDrawable or the cast fails.
     */
    private static int colour(Drawable d) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private void assertShows(String name, boolean on) throws Exception {
        // A fresh instance of the toggle's registered class draws the reference icon for the
        // wanted state.
        Drawable expected = Toggles.toggleClasses.get(name).newInstance()
                .getIcon(app, on ? Toggle.State.ENABLED : Toggle.State.DISABLED);
        assertEquals(name, colour(expected), colour(((android.widget.ImageView) icon(name)).getDrawable()));
    }

    private void tap(String name, IntSupplier setting, int expected, boolean on) throws Exception {
        icon(name).performClick();
        // Idling runs any work the click posted before the setting is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, expected, setting.getAsInt());
        assertShows(name, on);
    }

    private int system(String key) {
        return Settings.System.getInt(cr, key, -1);
    }

    @Test
    public void eachToggleFlipsItsSettingAndShowsItsNewState() throws Exception {
        assertEquals(ORDER.size(), panel.getChildCount()); // GPS is offered with root
        // GPS goes through Settings.Secure.setLocationProviderEnabled, which SDK 35 ignores: not tapped here
        prefs.edit().putString("screen_on_states", "false,true,false,false,false,false,true,")
                .putInt("brightness_index", 5).putBoolean("flash_enabled", false).commit();
        // With these stored preferences, a tap on ScreenOn moves the timeout from 3600000 to 30000
        // and a second tap moves it back to 3600000.
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 3600000);
        tap("ScreenOn", () -> system(Settings.System.SCREEN_OFF_TIMEOUT), 30000, false); // 15s is off; wraps
        tap("ScreenOn", () -> system(Settings.System.SCREEN_OFF_TIMEOUT), 3600000, true);
        // The first Brightness tap switches to automatic mode, and the second sets manual
        // brightness 1, which is shown as off.
        tap("Brightness", () -> system(Settings.System.SCREEN_BRIGHTNESS_MODE), Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, true);
        tap("Brightness", () -> system(Settings.System.SCREEN_BRIGHTNESS), 1, false);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(camera)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A camera with FLASH_INFO_AVAILABLE set to true is registered before the Flashlight tap,
        // which must then store flash_enabled as true.
        shadowOf(service.get().getSystemService(CameraManager.class)).addCamera("0", camera);
        tap("Flashlight", () -> prefs.getBoolean("flash_enabled", false) ? 1 : 0, 1, true);
        // Each remaining toggle is set off first, so a single tap must turn it on.
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        tap("Rotation", () -> system(Settings.System.ACCELEROMETER_ROTATION), 1, true);
        ContentResolver.setMasterSyncAutomatically(false);
        tap("AutoSync", () -> ContentResolver.getMasterSyncAutomatically() ? 1 : 0, 1, true);
        BluetoothAdapter.getDefaultAdapter().disable();
        tap("Bluetooth", () -> BluetoothAdapter.getDefaultAdapter().isEnabled() ? 1 : 0, 1, true);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // SilentMode goes from normal to silent and back; VibrationMode then goes from normal to
        // vibrate.
        tap("SilentMode", audio::getRingerMode, AudioManager.RINGER_MODE_SILENT, true);
        tap("SilentMode", audio::getRingerMode, AudioManager.RINGER_MODE_NORMAL, false);
        tap("VibrationMode", audio::getRingerMode, AudioManager.RINGER_MODE_VIBRATE, true);

        // a long press opens the toggle's settings screen and closes the sidebar
        icon("Rotation").performLongClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void broadcastOrObservedSettingChangeRefreshesToggle() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        BluetoothAdapter.getDefaultAdapter().disable();
        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0);
        // All three toggles start from known off states, and refreshToggles draws them before
        // anything is changed from outside.
        panel.refreshToggles();
        ContentResolver scr = service.get().getContentResolver();
        Uri rotation = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // the panel registers its receiver and observer on background threads
        for (int i = 0; i < 500 && (shadowOf(app).getRegisteredReceivers().isEmpty()
                || shadowOf(scr).getContentObservers(rotation).isEmpty()); i++)
            Thread.sleep(10);

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The broadcast follows the ringer change, so the panel's receiver reads the silent mode
        // when it runs during the idle.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows("SilentMode", true);

        // STATE_TURNING_ON in the extra is enough for the Bluetooth icon to show on, even though
        // the adapter was disabled above.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows("Bluetooth", true);

        Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 1);
        // notifyChange on the service's resolver reaches the observer registered for the rotation
        // URI, which redraws the icon as on.
        scr.notifyChange(rotation, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertShows("Rotation", true);
    }
}
