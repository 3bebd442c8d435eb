/*
 * Flips the secure setting doze_always_on between 0 and 1 by reading it first and writing the
 * opposite through a root shell command.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class DozeAlwaysOnAction implements EdgeAction {
    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        // Only a stored 1 maps to 0; any other value, including a missing setting read as 0, maps
        // to 1.
        int value = Settings.Secure.getInt(context.getContentResolver(), "doze_always_on", 0) == 1
                ? 0 : 1;
        // The write goes through the shell's settings command, while the read uses
        // Settings.Secure.
        RootShellHelper
                .runRootCommand("settings put secure doze_always_on " + value);
    }
}
