/*
 * Ends the call by running a service call on the phone service through a root shell; it offers no
 * icon, title or status.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class EndCallAction implements EdgeAction {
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
        // Needs root; the numeric code goes unchanged into the shell command.
        RootShellHelper.runRootCommand("service call phone 5");
    }
}
