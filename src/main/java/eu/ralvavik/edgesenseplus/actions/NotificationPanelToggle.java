/*
 * Alternates between opening notifications through ScrollSender and closing them with
 * ACTION_CLOSE_SYSTEM_DIALOGS. It records which of the two it did last in the expanded preference.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class NotificationPanelToggle implements EdgeAction {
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
        SharedPreferences prefs = Helper.getSharedPreferences(context);
        // The flag reflects only this action's previous call and defaults to false, so the first
        // call opens the panel.
        final boolean expanded = prefs.getBoolean("expanded", false);
        if (!expanded) {
            ScrollSender.sendAction(context, "Notifications", gesture);
        } else {
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(i);
        }
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // quick second call already reads the flipped flag.
        prefs.edit().putBoolean("expanded", !expanded).apply();
    }
}
