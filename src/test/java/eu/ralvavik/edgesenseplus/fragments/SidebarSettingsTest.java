/*
 * Drives the sidebar settings screen inside MainActivity. open replaces the main content with a
 * new SidebarSettingsFragment. click performs a preference and idles the main looper so the dialog
 * it opens is shown, and ok presses the positive button of the latest dialog. The tests then read
 * values back through PanelSettings or the shared preferences. They check that the screen writes
 * what the panel reads, that state lists keep two entries on, and which entries need the premium
 * purchase.
 */
package eu.ralvavik.edgesenseplus.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import billing.PlayBilling;
import eu.ralvavik.edgesenseplus.MainActivity;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.AppPickerList;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.ShortcutPickerList;
import eu.ralvavik.edgesenseplus.sidepanel.iconPackPicker;
import eu.ralvavik.edgesenseplus.sidepanel.quickSettings;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.widgets.discreteslider.DiscreteSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SidebarSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Helper.getSharedPreferences(app);
    private MainActivity activity;
    private SidebarSettingsFragment screen;

    @After
    public void unpaid() {
        // The purchase flag is reset after each test, so one test's purchase does not carry into
        // the next.
        PlayBilling.setPremiumPurchased(false);
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = new SidebarSettingsFragment();
        // commitNow attaches the fragment at once, so its preferences can be found right after
        // open returns.
        activity.getFragmentManager().beginTransaction().replace(R.id.main_content, screen).commitNow();
    }

    private void click(String key) {
        // After the click the main looper is idled, so work posted by the click, such as showing a
        // dialog, runs before the test reads it.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedBy(String key) {
        click(key);
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        // Returns null when the click started no activity, as for a disabled entry.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void entriesWriteTheSettingsThePanelReads() {
        open();
        ListPreference position = (ListPreference) screen.findPreference("position");
        click("position");
        // The row is found by its entry value "1" instead of a fixed index, so panel.getPosition
        // must then return 1.
        int row = Arrays.asList(position.getEntryValues()).indexOf("1");
        ((AlertDialog) position.getDialog()).getListView().performItemClick(null, row, row);

        click("bgcolor");
        ((EditText) shadowOf(dialog()).getView()).setText("#80FF0000");
        ok();
        // The divider colour is given text that is no colour; after ok, the divider is expected to
        // read as opaque black 0xff000000.
        click("divcolor");
        ((EditText) shadowOf(dialog()).getView()).setText("not a colour");
        ok();

        click("sizes");
        DiscreteSlider size = shadowOf(dialog()).getView().findViewById(R.id.icon_size);
        size.setProgress(1000);
        // The slider clamps the value: setProgress(1000) leaves 200, its maximum.
        assertEquals(200, size.getProgress());
        size.setProgress(120);
        ok();
        click("recent_count");
        ((DiscreteSlider) shadowOf(dialog()).getView().findViewById(R.id.recent_count)).setProgress(7);
        ok();

        // Clicking the infinite-sidebar entry opens no dialog; the click alone stores 1.
        click(SidebarSettingsFragment.infiniteSidebarKey);
        assertEquals(1, prefs.getInt(SidebarSettingsFragment.infiniteSidebarKey, 0));

        PanelSettings panel = new PanelSettings(app);
        assertEquals(1, panel.getPosition());
        assertEquals(0x80FF0000, panel.getBackgroundColor());
        assertEquals(0xff000000, panel.getDividerColor());
        assertEquals(120, panel.getIconSize());
        assertEquals(7, panel.getRecentsCount());
    }

    @Test
    public void stateListsKeepAtLeastTwoStatesOn() {
        open();
        String[] keys = {"brightness_states", "screen_on_states"};
        // Stored lists end with a comma and have 6 brightness states and 7 screen-on states, all
        // of them on at the start. Tapping every row but the last turns rows off until only two
        // would stay on; for brightness, taps 0–3 turn off, tap 4 is undone, and the last two rows
        // stay true.
        String[] stored = {"false,false,false,false,true,true,", "false,false,false,false,false,true,true,"};
        for (int k = 0; k < keys.length; k++) {
            click(keys[k]);
            ListView states = dialog().getListView();
            // the last but one tap would leave one state on, so it is undone
            for (int i = 0; i < states.getCount() - 1; i++) states.performItemClick(null, i, i);
            // The row second from the end is still checked, because its tap was undone, and the
            // toast explains why.
            assertTrue(states.isItemChecked(states.getCount() - 2));
            assertEquals(app.getString(R.string.minimum_two_states), ShadowToast.getTextOfLatestToast());
            ok();
            assertEquals(stored[k], prefs.getString(keys[k], null));
        }
    }

    @Test
    public void premiumEntriesWorkOnlyForPremiumUsers() {
        open();
        for (String key : new String[]{"icon_pack", "enablerecent", "row_count", "enabletoggles"}) {
            // Without premium these four entries are disabled.
            assertFalse(key, screen.findPreference(key).isEnabled());
        }
        // A disabled entry starts nothing, while the app and shortcut pickers open without
        // premium.
        assertNull(startedBy("icon_pack"));
        assertEquals(AppPickerList.class.getName(), startedBy("enableapps"));
        assertEquals(ShortcutPickerList.class.getName(), startedBy("enableshortcuts"));

        PlayBilling.setPremiumPurchased(true);
        // The screen is opened again after the purchase, since whether an entry is enabled is
        // checked when the screen is built.
        open();
        assertTrue(screen.findPreference("enablerecent").isEnabled());
        assertEquals(iconPackPicker.class.getName(), startedBy("icon_pack"));
        assertEquals(quickSettings.class.getName(), startedBy("enabletoggles"));
        click("row_count");
        // The apps and shortcuts sliders are set to 2 and the recents slider to 3, the values
        // PanelSettings must then return.
        for (int id : new int[]{R.id.apps, R.id.shortcuts, R.id.recents}) {
            ((DiscreteSlider) shadowOf(dialog()).getView().findViewById(id)).setProgress(id == R.id.recents ? 3 : 2);
        }
        ok();
        PanelSettings panel = new PanelSettings(app);
        assertEquals(2, panel.getAppsRowCount());
        assertEquals(2, panel.getShortcutRowCount());
        assertEquals(3, panel.getRecentsRowCount());
    }
}
