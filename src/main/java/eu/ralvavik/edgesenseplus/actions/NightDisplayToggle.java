/*
 * Toggles night display by reading the secure setting night_display_activated and writing its
 * opposite with a root shell settings command. Title and icon are 0, and status is null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class NightDisplayToggle implements EdgeAction {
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
        // A missing setting reads as 0, so the first toggle activates night display.
        boolean isEnabled = Settings.Secure.getInt(context.getContentResolver(),
                "night_display_activated", 0) == 1;
        RootShellHelper.runRootCommand("settings put secure night_display_activated " + (isEnabled ? 0 : 1));
    }
}
