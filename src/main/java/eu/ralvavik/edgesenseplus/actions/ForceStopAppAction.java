/*
 * Force-stops the app in the foreground by running am force-stop through a root shell, with the
 * name that Helper.getTopActivity reports.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class ForceStopAppAction implements EdgeAction {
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
        // Whatever getTopActivity returns is appended unquoted to the command.
        RootShellHelper.runRootCommand("am force-stop " + Helper.getTopActivity(context));
    }
}
