/*
 * Toggles the global automatic sync setting shared by all accounts, and reports it with an icon, a
 * title and an enabled or disabled label.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.ContentResolver;
import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class MasterSyncToggleAction implements EdgeAction {
    @Override
    public int getIconRes() {
        return R.drawable.ic_sync;
    }

    @Override
    public int getTitleRes() {
        return R.string.sync;
    }

    @Override
    public String getStatus(Context context) {
        // Reads the setting on each call; no state is kept in this class.
        return context.getString(
                ContentResolver.getMasterSyncAutomatically() ? R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(final Context context, String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        // Reads the master flag and writes its inverse.
        if (ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(false);
        } else {
            ContentResolver.setMasterSyncAutomatically(true);
        }
    }
}
