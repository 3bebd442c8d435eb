/*
 * Takes a screenshot by injecting a key event as root or, without root, by starting
 * ScreenshotActivity.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.ScreenshotActivity;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class ScreenshotAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        if (Helper.isRootEnabled(context)) {
            // Key code 120 is KEYCODE_SYSRQ, which the system handles as the screenshot key.
            RootShellHelper.runRootCommand("input keyevent 120");
        } else {
            // From the squeeze service the context is no activity: the start needs a new task.
            context.startActivity(new Intent(context, ScreenshotActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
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
