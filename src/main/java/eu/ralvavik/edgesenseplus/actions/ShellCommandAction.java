/*
 * Runs the action argument as a root shell command.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class ShellCommandAction implements EdgeAction {
    @Override
    public void perform(final Context context, String pressType, ActionManager.Orientation orientation, final Object command) {
        // The command runs on a new thread, so perform returns at once and the caller never waits
        // for the shell; no result or error is reported back.
        new Thread() {
            @Override
            public void run() {
                RootShellHelper.runRootCommand(command.toString());
            }
        }.start();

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
