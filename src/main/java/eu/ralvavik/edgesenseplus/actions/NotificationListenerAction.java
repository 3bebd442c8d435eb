/*
 * When performed, calls the static NotificationListener.cancelAll without passing any context. The
 * gesture, orientation and parameter arguments are ignored, and title, icon and status are 0, 0
 * and null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.services.NotificationListener;

public class NotificationListenerAction implements EdgeAction {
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
        NotificationListener.cancelAll();
    }
}
