package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.ContentResolver;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.MasterSyncToggleAction;

public class AutoSyncToggle extends Toggle {
    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_autosync_on : R.drawable.toggle_autosync_off;
    }

    @Override
    protected State getState() {
        return ContentResolver.getMasterSyncAutomatically() ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new MasterSyncToggleAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_SYNC_SETTINGS);
    }
}
