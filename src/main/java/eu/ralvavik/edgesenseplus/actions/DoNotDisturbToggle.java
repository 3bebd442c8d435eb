/*
 * Toggles Do Not Disturb through NotificationManager's interruption filter and reports its state
 * from that same filter. perform switches from INTERRUPTION_FILTER_ALL to the filter stored under
 * dnd_type, and from any other filter back to ALL.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.NotificationManager;
import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class DoNotDisturbToggle implements EdgeAction {

    /**
     * Fetched again on every perform call; only perform reads it.
     */
    NotificationManager notificationManager;
    @Override
    public int getTitleRes() {
        return R.string.dnd;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_do_not_disturb;
    }

    @Override
    public String getStatus(Context context) {
        // "Enabled" means DND is off.
        return context.getString(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL ? R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            // The stored int is passed straight to setInterruptionFilter, so dnd_type must hold
            // one of the INTERRUPTION_FILTER constants; with no stored value it falls back to
            // alarms only.
            notificationManager.setInterruptionFilter(Helper.getSharedPreferences(context).getInt("dnd_type",
                    NotificationManager.INTERRUPTION_FILTER_ALARMS));
        } else {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        }
    }
}
