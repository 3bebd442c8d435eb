/*
 * Scrolls content up. Without root it hands the request to ScrollSender; with root it injects a
 * downward vertical swipe through the screen's horizontal center.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.util.DisplayMetrics;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class ScrollUpAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        if (!Helper.isRootEnabled(context)) {
            ScrollSender.sendAction(context, "Scroll_up", pressType);
        } else {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int centerX = displayMetrics.widthPixels / 2;
            int centerY = displayMetrics.heightPixels / 2;
            boolean isLandscape = Helper.isLandscape(context);
            // The distance uses the same per-press-type and per-orientation key as the scroll-down
            // action, defaulting to 600 in portrait and 300 in landscape.
            int distance = Helper.getSharedPreferences(context).getInt("scroll_distance_" + pressType + "_" + (isLandscape ? "landscape" : "portrait"), isLandscape ? 300 : 600);
            // The start is pulled above center just enough that the end never passes twice
            // centerY; with centerY 1000, distance 600 swipes from 1000 to 1600, and distance 1400
            // swipes from 600 to 2000.
            int fromY = distance - centerY;
            if (fromY < 0) {
                fromY = 0;
            }
            fromY = centerY - fromY;
            int toY = fromY + distance;
            RootShellHelper.runRootCommand("input swipe " + centerX + " " + fromY + " " + centerX + " " + toY);
        }
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
