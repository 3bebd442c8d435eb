/*
 * Exercises the side panel's pickers for apps, toggles, shortcuts and icon packs, plus the icon
 * pack parser, by driving their widgets under Robolectric and reading back what PanelSettings or
 * IconTheme then holds. The app helper registers a launcher activity, and waitFor polls a
 * condition while idling the main looper. row forces a layout large enough for the wanted
 * RecyclerView row to exist, and tick clicks that row's checkbox. Most tests set state, open the
 * activity with setup, change the list, pause to trigger the save, then read the stored values,
 * sometimes reopening the screen to see how saved entries are shown.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconPackParser;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerializer;
import eu.ralvavik.edgesenseplus.sidepanel.widget.ShortcutItemSerialized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers pkg/pkg.Main with a MAIN plus LAUNCHER filter; the shadow's checked exception
     * becomes an AssertionError so callers need not declare it.
     */
    private ComponentName app(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return c;
    }

    // the pickers load on a worker thread and hand the list to the main thread
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s in all; the final assertTrue turns a timeout into a
        // test failure instead of letting later lines run against a half-loaded screen.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View row(DragListView list, int position) {
        RecyclerView rv = list.getRecyclerView();
        // An exact 480 by 10000 pixel measure and layout makes the RecyclerView bind every row of
        // these short lists, so findViewHolderForAdapterPosition finds off-screen positions too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 10000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tick(DragListView list, int position) {
        row(list, position).findViewById(R.id.app_select).performClick();
    }

    private List<String> savedPackages() {
        List<String> res = new ArrayList<>();
        for (AppItemSerialized item : new PanelSettings(app).getNormalApps()) res.add(item.getAppPackage());
        return res;
    }

    @Test
    public void appPickerSavesCheckedAppsInDraggedOrderAndThoseTheSearchHides() throws Exception {
        app("com.alpha");
        app("com.beta");
        app("com.gamma");
        ActivityController<AppPickerList> c = Robolectric.buildActivity(AppPickerList.class).setup();
        AppPickerList picker = c.get();
        waitFor(() -> picker.adapter != null);
        DragListView list = picker.findViewById(R.id.list);
        // Position 0 holds alpha; ticking positions 0 and 2 checks alpha and gamma, as the saved
        // result below shows.
        assertEquals("com.alpha", picker.adapter.getItemList().get(0).second.packageName);
        tick(list, 0);
        tick(list, 2);
        // a drag moves the row within the adapter's list
        List<Pair<Long, eu.ralvavik.edgesenseplus.model.AppEntry>> items = picker.adapter.getItemList();
        // Moving the item directly in the adapter's backing list, which is the list a drag
        // changes, gives gamma, alpha, beta, so the checked apps are saved as gamma then alpha.
        items.add(0, items.remove(2));
        c.pause();
        assertEquals(Arrays.asList("com.gamma", "com.alpha"), savedPackages());

        // After resuming, a search narrows the list to the single alpha row; the next pause must
        // still save gamma even though the filter hides it.
        c.resume();
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("alp", true);
        // The filtered list arrives asynchronously, like the first load, so the test waits until
        // the adapter holds one row.
        waitFor(() -> picker.adapter.getItemList().size() == 1);
        c.pause();
        assertEquals(Arrays.asList("com.gamma", "com.alpha"), savedPackages());
        c.destroy();

        // saved apps come first, checked, in their saved order
        AppPickerList again = Robolectric.buildActivity(AppPickerList.class).setup().get();
        waitFor(() -> again.adapter != null);
        assertTrue(again.adapter.getItemList().get(1).second.enabled);
        assertEquals("com.gamma", again.adapter.getItemList().get(0).second.packageName);
        assertFalse(again.adapter.getItemList().get(2).second.enabled);
    }

    @Test
    public void togglePickerSavesTheCheckedTogglesInTheListOrder() {
        ActivityController<quickSettings> c = Robolectric.buildActivity(quickSettings.class).setup();
        DragListView list = c.get().findViewById(R.id.list);
        @SuppressWarnings("unchecked")
        List<Pair<Long, quickSettings.ToggleItem>> items =
                ((DragItemAdapter<Pair<Long, quickSettings.ToggleItem>, ?>) list.getRecyclerView().getAdapter()).getItemList();
        // In the list's starting order Flashlight sits at position 2; after the tick it is missing
        // from the enabled list saved below.
        assertEquals("Flashlight", items.get(2).second.key);
        tick(list, 2);
        // Removing index 4 and inserting it at 0 shifts Flashlight from 2 to 3, which the
        // getAllToggles check confirms; the moved item, Wifi, leads the saved order.
        items.add(0, items.remove(4));
        c.pause();
        PanelSettings settings = new PanelSettings(app);
        // The enabled list keeps the list order but leaves out the unchecked Flashlight.
        assertEquals(Arrays.asList("Wifi", "ScreenOn", "Brightness", "Rotation", "AutoSync", "Bluetooth",
                "SilentMode", "VibrationMode"), settings.getEnabledToggles());
        assertEquals("Flashlight", settings.getAllToggles().get(3));

        DragListView reopened = Robolectric.buildActivity(quickSettings.class).setup().get().findViewById(R.id.list);
        @SuppressWarnings("unchecked")
        List<Pair<Long, quickSettings.ToggleItem>> shown =
                ((DragItemAdapter<Pair<Long, quickSettings.ToggleItem>, ?>) reopened.getRecyclerView().getAdapter()).getItemList();
        // After reopening, Wifi still leads, and Flashlight at index 3 shows unchecked.
        assertEquals("Wifi", shown.get(0).second.key);
        assertFalse(shown.get(3).second.enabled);
    }

    @Test
    public void shortcutPickerAddsTheChosenShortcutAndDropsUncheckedOnes() throws Exception {
        ArrayList<ShortcutItemSerialized> saved = new ArrayList<>();
        saved.add(new ShortcutItemSerialized("com.old", "#Intent;end", "Old", null));
        // The saved shortcut has a null resource name, and the list must show it as its single
        // row.
        new PanelSettings(app).loadShortcuts(AppItemSerializer.serialize(saved), true);
        ActivityController<ShortcutPickerList> c = Robolectric.buildActivity(ShortcutPickerList.class).setup();
        ShortcutPickerList picker = c.get();
        ListView list = picker.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the checkbox unchecks the old shortcut, so the save must drop it and leave only
        // the new one.
        list.getAdapter().getView(0, null, list).findViewById(R.id.app_select).performClick();

        // The add action starts a chooser whose wrapped intent asks for ACTION_CREATE_SHORTCUT;
        // the result is delivered back through that same chooser intent.
        shadowOf(picker).clickMenuItem(R.id.action_add);
        Intent chooser = shadowOf(picker).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent target = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.maps", "com.maps.Nav"));
        // The result carries the standard shortcut extras: the target intent, a name and an icon
        // resource.
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(app, R.drawable.ic_shortcut));
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, result);
        c.pause();

        List<ShortcutItemSerialized> shortcuts = new PanelSettings(app).getShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("com.maps", shortcuts.get(0).getPackage());
        // The stored URI is the target intent's toUri(0) form, the package comes from the target
        // component, and the icon is kept by resource name.
        assertEquals(target.toUri(0), shortcuts.get(0).getUri());
        assertEquals("Home", shortcuts.get(0).getLabel());
        assertEquals(app.getResources().getResourceName(R.drawable.ic_shortcut), shortcuts.get(0).getResourceName());
    }

    @Test
    public void iconPackChosenInPickerIsWhereIconThemeTakesIcons() throws Exception {
        ComponentName pack = new ComponentName("com.pack", "com.pack.Theme");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pack);
        // An activity with the org.adw.launcher.THEMES filter makes the pack appear in the picker,
        // giving the two rows waited for below: Default, then the pack.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));
        final Drawable packIcon = new ColorDrawable(Color.RED);
        Resources base = app.getResources();
        // the pack's resources hold a drawable named after the target's component, and an appfilter
        // whose back image is one of the app's own pictures
        ShadowPackageManager.resources.put("com.pack", new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                // getIdentifier returns id 2 for the appfilter XML, the app's own ic_shortcut for
                // the back drawable and id 1 for the drawable com_target_main; any other name
                // gives 0, the not-found value.
                if (name.equals("appfilter") && type.equals("xml")) return 2;
                if (name.equals("back") && type.equals("drawable")) return R.drawable.ic_shortcut;
                return name.equals("com_target_main") && type.equals("drawable") ? 1 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
                    xml.setInput(new StringReader("<resources><iconback img1=\"back\"/></resources>"));
                    // XmlResourceParser extends XmlPullParser, so a dynamic proxy forwards each
                    // call by name to the parser reading the string; close gets null because
                    // XmlPullParser has no close method to forward to.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                            (proxy, m, args) -> m.getName().equals("close") ? null
                                    : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public Drawable getDrawable(int id, Theme theme) {
                // Only id 1 yields the red pack icon, so assertSame below proves the icon came
                // from the pack.
                return id == 1 ? packIcon : null;
            }
        });
        ComponentName target = app("com.target");
        // The app's own blue icon differs from the pack icon, so later checks can tell which
        // source the theme used.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.target", new ColorDrawable(Color.BLUE));
        ArrayList<AppItemSerialized> panelApps = new ArrayList<>();
        panelApps.add(new AppItemSerialized("com.target", "com.target.Main"));
        new PanelSettings(app).loadNormalApps(AppItemSerializer.serialize(panelApps), true);

        iconPackPicker picker = Robolectric.buildActivity(iconPackPicker.class).setup().get();
        ListView list = picker.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Clicking select on row 1 chooses the pack, and the IconTheme singleton reports it
        // straight away.
        list.getAdapter().getView(1, null, list).findViewById(R.id.select).performClick();
        IconTheme theme = IconTheme.getInstance(app);
        assertEquals("com.pack", theme.getThemePackage());
        assertSame(packIcon, theme.getIcon(target));

        // the chosen pack's row opens the per-app icons, where the app's own icon replaces the pack's
        View packRow = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, packRow.findViewById(R.id.edit).getVisibility());
        packRow.findViewById(R.id.edit).performClick();
        Intent customize = shadowOf(picker).getNextStartedActivity();
        // The intent the edit button started is passed to a newly built customize activity,
        // because Robolectric records started activities without launching them.
        iconCustomizePicker icons = Robolectric.buildActivity(iconCustomizePicker.class, customize).setup().get();
        ListView apps = icons.findViewById(R.id.list);
        waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1);
        apps.performItemClick(null, 0, 0);
        GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.icons_grid);
        // Picking grid cell 0 stores an empty-string override under com_target_main, and the icon
        // returned after that is no longer the pack's.
        grid.performItemClick(null, 0, 0);
        assertEquals("", theme.getOverrides().getProperty("com_target_main"));
        assertNotSame(packIcon, theme.getIcon(target));

        // an app without an Application class of its own, and an app removed since
        assertNotNull(theme.getIcon(app.getPackageManager().getApplicationInfo("com.target", 0)));
        // A component from a package that was never registered yields null instead of an
        // exception.
        assertNull(theme.getIcon(new ComponentName("com.gone", "com.gone.Main")));

        list.getAdapter().getView(0, null, list).findViewById(R.id.select).performClick();
        // Row 0 clears the pack choice, which is reported as an empty package name.
        assertEquals("", theme.getThemePackage());
        // the pack chosen again after Default is loaded again
        list.getAdapter().getView(1, null, list).findViewById(R.id.select).performClick();
        // Choosing the pack again must reload the override saved earlier, so the empty entry for
        // com_target_main is still there.
        assertEquals("", theme.getOverrides().getProperty("com_target_main"));
    }

    @Test
    public void iconPackParserGivesUpOnAnAppfilterThatEndsMidTag() throws Exception {
        IconPackParser[] parser = new IconPackParser[1];
        // The input stops inside an open tag; parsing runs on a daemon thread that is joined for 5
        // s, so a parser stuck in a loop fails the isAlive check instead of hanging the run.
        Thread parse = new Thread(() -> parser[0] = new IconPackParser(
                new ByteArrayInputStream("<resources><item component=\"ComponentInfo{a/a.B}\"".getBytes())));
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse(parse.isAlive());
        // The parser must finish and report that its parse did not succeed.
        assertFalse(parser[0].isParsed());
    }
}
