/*
 * Opens notifications by passing the Notifications action name and the gesture to
 * ScrollSender.sendAction. Unlike NotificationPanelToggle it keeps no state, and its title, icon
 * and status are 0, 0 and null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class OpenNotifications implements EdgeAction {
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
        ScrollSender.sendAction(context, "Notifications", gesture);
    }
}
