/*
 * Performs actions while ActionAccessibilityService exists and checks what its shadow records.
 * Five actions must appear as global actions in order, and the two scroll actions must appear as
 * dispatched gestures whose stroke bounds are checked. After the service is destroyed, a further
 * action must add no global action and must show a toast instead.
 */
package eu.ralvavik.edgesenseplus.utils;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.BackKeyAction;
import eu.ralvavik.edgesenseplus.actions.OpenNotifications;
import eu.ralvavik.edgesenseplus.actions.OpenRecentApps;
import eu.ralvavik.edgesenseplus.actions.ScreenOffAction;
import eu.ralvavik.edgesenseplus.actions.ScrollDownAction;
import eu.ralvavik.edgesenseplus.actions.ScrollUpAction;
import eu.ralvavik.edgesenseplus.actions.SplitScreenAction;
import eu.ralvavik.edgesenseplus.services.ActionAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class ScrollSenderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ActionManager.Orientation o = ActionManager.Orientation.PORTRAIT;

    /**
     * Returns the bounding box of the first stroke of the i-th dispatched gesture. A vertical
     * swipe has zero width, so the box shows its span but not its direction.
     */
    RectF swipe(ShadowAccessibilityService service, int i) {
        RectF bounds = new RectF();
        service.getGesturesDispatched().get(i).description().getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void actionsReachTheServiceWhileItRuns() {
        // Only create() is run. The actions have to reach the service without it being bound.
        ServiceController<ActionAccessibilityService> controller =
                Robolectric.buildService(ActionAccessibilityService.class).create();
        ShadowAccessibilityService service = shadowOf(controller.get());
        try {
            new BackKeyAction().perform(app, "singlepress", o, null);
            new OpenRecentApps().perform(app, "singlepress", o, null);
            new OpenNotifications().perform(app, "singlepress", o, null);
            new SplitScreenAction().perform(app, "singlepress", o, null);
            new ScreenOffAction().perform(app, "singlepress", o, null);
            // The comparison is exact, so order matters as well as membership.
            assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_NOTIFICATIONS,
                    GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, GLOBAL_ACTION_LOCK_SCREEN), service.getGlobalActionsPerformed());

            // the root branch's swipe: through the centre, by scroll_distance
            Helper.getSharedPreferences(app).edit().putInt("scroll_distance_longpress_portrait", 200).commit();
            new ScrollDownAction().perform(app, "longpress", o, null);
            new ScrollUpAction().perform(app, "longpress", o, null);
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            int x = dm.widthPixels / 2, y = dm.heightPixels / 2;
            // Scroll down spans y-200 to y. On a 1080x1920 screen that is RectF(540, 760, 540,
            // 960).
            assertEquals(new RectF(x, y - 200, x, y), swipe(service, 0));
            // Scroll up spans y to y+200 on the same centre line.
            assertEquals(new RectF(x, y, x, y + 200), swipe(service, 1));
        } finally {
            // Destroying the service in finally keeps a failed assert from leaving it running for
            // later tests.
            controller.destroy();
        }
        // once the service is gone nothing runs, and the user is told
        new BackKeyAction().perform(app, "singlepress", o, null);
        // The count stays 5, meaning the back action performed after destroy reached nothing.
        assertEquals(5, service.getGlobalActionsPerformed().size());
        assertEquals(app.getString(R.string.accessibility_service_disabled), ShadowToast.getTextOfLatestToast());
    }
}
