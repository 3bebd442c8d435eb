/*
 * Toggles color inversion by reading the secure setting accessibility_display_inversion_enabled
 * and writing its opposite through a root shell settings command. The title, icon and status
 * methods return 0, 0 and null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class ColorInversionToggle implements EdgeAction {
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
        // A missing setting reads as 0, so the first toggle writes 1.
        boolean isEnabled = Settings.Secure.getInt(context.getContentResolver(),
                "accessibility_display_inversion_enabled", 0) == 1;
        RootShellHelper.runRootCommand("settings put secure accessibility_display_inversion_enabled " + (isEnabled ? 0 : 1));
    }
}
