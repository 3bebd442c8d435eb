package eu.ralvavik.edgesenseplus.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;

import eu.ralvavik.edgesenseplus.utils.Helper;

/**
 * Performs ScrollSender's actions without root: global actions and scroll swipes. The system
 * creates it only while the user has it enabled in the accessibility settings.
 */
public class ActionAccessibilityService extends AccessibilityService {

    /**
     * Set only between onCreate and onDestroy, so callers must check for null.
     */
    public static ActionAccessibilityService running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Unknown action names do nothing. Only the scroll actions use pressType.
     */
    public void perform(String action, String pressType) {
        switch (action) {
            case "Back":
                performGlobalAction(GLOBAL_ACTION_BACK);
                break;
            case "RecentApps":
                performGlobalAction(GLOBAL_ACTION_RECENTS);
                break;
            case "Notifications":
                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                break;
            case "SplitScreen":
                performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                break;
            // GLOBAL_ACTION_LOCK_SCREEN exists from Android P on.
            case "Screen_off":
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
                break;
            case "Scroll_down":
            case "Scroll_up":
                scroll(action.equals("Scroll_down"), pressType);
                break;
        }
    }

    /**
     * The same swipe as the root branch of ScrollDownAction and ScrollUpAction: vertical through
     * the centre, moved off the centre by any excess of distance over half the height.
     */
    private void scroll(boolean down, String pressType) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int centerX = displayMetrics.widthPixels / 2;
        int centerY = displayMetrics.heightPixels / 2;
        boolean isLandscape = Helper.isLandscape(this);
        // Keyed by press and orientation, for example "scroll_distance_longpress_landscape". The
        // defaults are 300 in landscape and 600 in portrait.
        int distance = Helper.getSharedPreferences(this).getInt("scroll_distance_" + pressType + "_" + (isLandscape ? "landscape" : "portrait"), isLandscape ? 300 : 600);
        // A height of 1000 gives centerY 500. A distance of 600 gives excess 100, so a down scroll
        // swipes from 600 to 0 and its end stays on screen.
        int excess = Math.max(distance - centerY, 0);
        // Scrolling down moves the finger up, and scrolling up moves it down.
        int fromY = down ? centerY + excess : centerY - excess;
        Path path = new Path();
        path.moveTo(centerX, fromY);
        path.lineTo(centerX, down ? fromY - distance : fromY + distance);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, 300)).build(), null, null);
    }
}
