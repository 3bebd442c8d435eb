/*
 * Drives real touch sequences through the drag handles of the app picker and the toggle picker,
 * then checks that PanelSettings reads back the order the finger left. touch dispatches one
 * MotionEvent and lets the main looper run for 20 ms so the drag library can react.
 * dragFirstRowTwoDown builds a down, two moves and an up on the first row's handle. Each test
 * seeds or reads the stored list, drags, pauses the activity to trigger the save, and compares the
 * stored order.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DragListViewTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each event goes to the RecyclerView rather than the row, so the list's own touch handling
     * sees the whole gesture; the 20 ms idle lets posted work, such as starting the drag, run
     * before the next event.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A finger takes the first row by its handle and drags it two rows down. */
    static void dragFirstRowTwoDown(DragListView list) {
        RecyclerView rv = list.getRecyclerView();
        View row = rv.getChildAt(0);
        View handle = row.findViewById(R.id.handle);
        // Coordinates are in the RecyclerView's frame; the handle's offsets are relative to its
        // row, so the row's top is added for y.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        int h = row.getHeight();
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        // With row height h, moving by 1.25h and then 2.25h crosses one row and then a second, so
        // the first item lands at index 2: rows a, b, c become b, c, a.
        touch(rv, MotionEvent.ACTION_MOVE, x, y + h * 1.25f);
        touch(rv, MotionEvent.ACTION_MOVE, x, y + h * 2.25f);
        touch(rv, MotionEvent.ACTION_UP, x, y + h * 2.25f);
    }

    @Test
    public void draggedAppsAreSavedInTheNewOrder() throws Exception {
        ArrayList<AppItemSerialized> saved = new ArrayList<>();
        for (String pkg : new String[] {"com.alpha", "com.beta", "com.gamma"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // Each fake package gets a MAIN activity with a LAUNCHER filter, which is what lets
            // the picker list it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
            saved.add(new AppItemSerialized(pkg, c.getClassName()));
        }
        // The three apps are stored in alphabetical order first, so the expected result after the
        // drag is that list rotated by one.
        new PanelSettings(app).loadNormalApps(AppItemSerializer.serialize(saved), true);
        ActivityController<AppPickerList> controller = Robolectric.buildActivity(AppPickerList.class).setup().visible();
        // The picker fills its adapter off the main thread; this polls up to 500 times, 10 ms
        // apart, idling the looper so the posted result can be applied.
        for (int i = 0; i < 500 && controller.get().adapter == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        dragFirstRowTwoDown(controller.get().findViewById(R.id.list));
        // Pausing is what saves the order, so the store is read only after this call.
        controller.pause();
        List<String> packages = new ArrayList<>();
        for (AppItemSerialized item : new PanelSettings(app).getNormalApps()) {
            packages.add(item.getAppPackage());
        }
        assertEquals(Arrays.asList("com.beta", "com.gamma", "com.alpha"), packages);
    }

    @Test
    public void draggedTogglesAreSavedInTheNewOrder() {
        List<String> before = new PanelSettings(app).getAllToggles();
        ActivityController<quickSettings> controller = Robolectric.buildActivity(quickSettings.class).setup().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        dragFirstRowTwoDown(controller.get().findViewById(R.id.list));
        controller.pause();
        List<String> after = new PanelSettings(app).getAllToggles();
        // Only the first three toggles are dragged, so only they are compared; the enabled list
        // must start with the same three in the same order.
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), after.subList(0, 3));
        assertEquals(after.subList(0, 3), new PanelSettings(app).getEnabledToggles().subList(0, 3));
    }
}
