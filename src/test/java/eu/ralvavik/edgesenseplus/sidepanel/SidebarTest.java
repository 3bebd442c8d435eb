/*
 * Runs the sidebar service under Robolectric and inspects the window views it adds through the
 * shadow window manager. Each start command moves the sidebar on, so the tests issue numbered
 * startCommand calls. shown reads which AppPanel child of panelcontents is visible, panel finds
 * one by ViewType, and app registers fake packages with chosen intent categories. Preferences such
 * as enablerecent, enabletoggles, enableshortcuts and infinite_sidebar decide which panels exist
 * and what follows the last one. The tests also check closing on a touch or after a launch, and
 * which apps the recents panel leaves out.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.apps.AppPanel;
import eu.ralvavik.edgesenseplus.sidepanel.apps.ViewType;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerializer;
import eu.ralvavik.edgesenseplus.sidepanel.widget.ShortcutItemSerialized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Lists the views the service has added as windows; the sidebar window is the first.
     */
    private static List<View> windows(Context service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns the first child of panelcontents whose type matches, or null if none does.
     */
    private static AppPanel panel(View window, ViewType type) {
        ViewGroup contents = window.findViewById(R.id.panelcontents);
        for (int i = 0; i < contents.getChildCount(); i++)
            if (((AppPanel) contents.getChildAt(i)).getType() == type) return (AppPanel) contents.getChildAt(i);
        return null;
    }

    /**
     * The first visible child decides the answer, so the tests expect the sidebar to show one
     * panel at a time.
     */
    private static ViewType shown(View window) {
        ViewGroup contents = window.findViewById(R.id.panelcontents);
        for (int i = 0; i < contents.getChildCount(); i++)
            if (contents.getChildAt(i).getVisibility() == View.VISIBLE) return ((AppPanel) contents.getChildAt(i)).getType();
        return null;
    }

    /**
     * Adds pkg.Main with one MAIN filter per category; with no categories the activity gets no
     * filter.
     */
    private void app(String pkg, String... categories) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        for (String category : categories) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
    }

    @Test
    public void eachStartMovesToNextEnabledPanelAndClosesAfterLast() {
        // Apps, toggles and shortcuts are on and recents off, so successive starts go apps,
        // toggles, shortcuts, then close.
        prefs.edit().putBoolean("enableapps", true).putBoolean("enablerecent", false)
                .putBoolean("enabletoggles", true).putBoolean("enableshortcuts", true).commit();
        ServiceController<sidebar> c = Robolectric.buildService(sidebar.class, new Intent()).create();
        // Creating the service adds no window; the first start command adds it.
        assertTrue(windows(c.get()).isEmpty());
        c.startCommand(0, 1);
        View window = windows(c.get()).get(0);
        assertEquals(ViewType.NORMALAPPS, shown(window));
        c.startCommand(0, 2);
        assertEquals(ViewType.TOGGLES, shown(window)); // recents are off
        c.startCommand(0, 3);
        assertEquals(ViewType.SHORTCUTS, shown(window));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        // The fourth start goes past the last enabled panel, so the service stops itself; destroy
        // then removes the window.
        c.startCommand(0, 4);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(windows(c.get()).isEmpty());

        // With infinite_sidebar at 1 and the same three panels, the fourth start wraps from
        // shortcuts back to apps instead of stopping.
        prefs.edit().putInt("infinite_sidebar", 1).commit();
        c = Robolectric.buildService(sidebar.class, new Intent()).create();
        for (int i = 1; i <= 4; i++) c.startCommand(0, i);
        assertEquals(ViewType.NORMALAPPS, shown(windows(c.get()).get(0)));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void aNewSidebarCountsFromItsFirstPanelToShortcutsWithTheAppIcon() throws Exception {
        app("com.example.maps"); // no Application class of its own
        Drawable mapsIcon = new ColorDrawable();
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.maps", mapsIcon);
        ArrayList<ShortcutItemSerialized> shortcuts = new ArrayList<>();
        shortcuts.add(new ShortcutItemSerialized("com.example.maps", "#Intent;end", "Home", null));
        new PanelSettings(app).loadShortcuts(AppItemSerializer.serialize(shortcuts), true);
        prefs.edit().putBoolean("enablerecent", true).putBoolean("enabletoggles", true).putBoolean("enableshortcuts", true).commit();
        // The second start shows recents, so one panel comes before it; counting on, a fourth
        // start reaches shortcuts.
        ServiceController<sidebar> c = Robolectric.buildService(sidebar.class, new Intent()).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(ViewType.RECENTAPPS, shown(windows(c.get()).get(0)));
        // A down event at the window's origin makes the service stop itself.
        windows(c.get()).get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // outside
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();

        // A new service counts again from its first panel rather than where the closed one
        // stopped, so four starts end on shortcuts without stopping.
        c = Robolectric.buildService(sidebar.class, new Intent()).create();
        for (int i = 1; i <= 4; i++) c.startCommand(0, i);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        AppPanel panel = panel(windows(c.get()).get(0), ViewType.SHORTCUTS);
        assertEquals(ViewType.SHORTCUTS, shown(windows(c.get()).get(0)));
        assertEquals(1, panel.getChildCount());
        ImageButton icon = panel.findViewById(R.id.shortcuticon);
        // With no icon resource saved for the shortcut, the panel shows its package's application
        // icon, the same Drawable instance.
        assertSame(mapsIcon, icon.getDrawable());
        // the Icon size dialog starts at the size the panels draw at
        int base = View.inflate(app, R.layout.panel_item_shortcut, null).findViewById(R.id.shortcuticon).getLayoutParams().height;
        // The shortcut icon height is the layout's base height scaled by getIconSize as a
        // percentage with integer division; for example, base 48 at 150 gives 72.
        assertEquals(base * new PanelSettings(app).getIconSize() / 100, icon.getLayoutParams().height);
    }

    @Test
    public void tappingAppItemLaunchesItsComponent() throws Exception {
        app("com.example.mail");
        ArrayList<AppItemSerialized> apps = new ArrayList<>();
        apps.add(new AppItemSerialized("com.example.mail", "com.example.mail.Main"));
        // Writes the normalapps preference directly, without PanelSettings, so the sidebar must
        // read this raw key.
        prefs.edit().putString("normalapps", AppItemSerializer.serialize(apps)).commit();
        ServiceController<sidebar> c = Robolectric.buildService(sidebar.class, new Intent()).create().startCommand(0, 1);

        AppPanel normal = panel(windows(c.get()).get(0), ViewType.NORMALAPPS);
        assertEquals(1, normal.getChildCount());
        ImageButton icon = normal.getChildAt(0).findViewById(R.id.appicon);
        // icon_size is a percentage of panel_item's own icon height
        int base = View.inflate(app, R.layout.panel_item, null).findViewById(R.id.appicon).getLayoutParams().height;
        // No icon size is stored in this test, yet the height must be 150 percent of the base, so
        // that is the size applied when nothing is saved.
        assertEquals(base * 150 / 100, icon.getLayoutParams().height);
        icon.performClick();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"),
                shadowOf(app).getNextStartedActivity().getComponent());
        // Launching the app also closes the sidebar.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void recentAppsLeaveOutHomeThisAppAndLauncher() throws Exception {
        // Home carries both LAUNCHER and HOME; com.htc.launcher and maps are plain launchers, and
        // only maps should pass the filter.
        app("com.example.home", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME);
        app("com.htc.launcher", Intent.CATEGORY_LAUNCHER);
        app("com.example.maps", Intent.CATEGORY_LAUNCHER);
        String[] used = {"com.example.home", "com.htc.launcher", app.getPackageName(), "com.example.maps"};
        long now = System.currentTimeMillis();
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        for (int i = 0; i < used.length; i++) {
            shadowOf(app.getPackageManager()).setApplicationIcon(used[i], new ColorDrawable());
            ((ShadowUsageStatsManager) Shadow.extract(usm)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(used[i])
                            .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now - i * 1000).build());
        }
        // Recents is the only panel switched on here, so the first start shows it.
        prefs.edit().putBoolean("enableapps", false).putBoolean("enablerecent", true).commit();
        ServiceController<sidebar> c = Robolectric.buildService(sidebar.class, new Intent()).create().startCommand(0, 1);

        AppPanel recents = panel(windows(c.get()).get(0), ViewType.RECENTAPPS);
        assertEquals(1, recents.getChildCount());
        recents.getChildAt(0).findViewById(R.id.appicon).performClick();
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
