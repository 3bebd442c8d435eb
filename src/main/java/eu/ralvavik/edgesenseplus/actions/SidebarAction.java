/*
 * Starts the sidebar service from the sidepanel package; press type, orientation and argument are
 * ignored.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.sidepanel.sidebar;

public class SidebarAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        Intent intent = new Intent(context, sidebar.class);
        // Each call issues a new start request; Android keeps one instance of the service and
        // delivers each request to it.
        context.startService(intent);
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
