/*
 * Opens recent apps, choosing between a root shell key event and ScrollSender's RecentApps action
 * according to Helper.isRootEnabled. Title, icon and status are 0, 0 and null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class OpenRecentApps implements EdgeAction {
    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        // With root, key event 187 goes through input keyevent; otherwise the gesture is handed to
        // ScrollSender.
        if (Helper.isRootEnabled(context)) {
            RootShellHelper.runRootCommand("input keyevent 187");
            } else {
            ScrollSender.sendAction(context, "RecentApps", gesture);
        }
    }
}
