/*
 * Turns a squeeze into a back press. Without root it hands a "Back" action, tagged with the
 * squeeze type, to ScrollSender; with root it sends key event 4 through a root shell command.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class BackKeyAction implements EdgeAction {
    /**
     * There is no icon to show, so this returns 0; getTitleRes and getStatus likewise return 0 and
     * null.
     */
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
        // The root setting picks the route: the shell command needs root, while ScrollSender does
        // not.
        if (!Helper.isRootEnabled(context)) {
            ScrollSender.sendAction(context, "Back", squeezeType);
        } else {
            RootShellHelper.runRootCommand("input keyevent 4");
        }
    }
}
