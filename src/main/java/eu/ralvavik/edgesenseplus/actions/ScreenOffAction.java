/*
 * Asks ScrollSender to perform its "Screen_off" action, tagged with the squeeze type; the action
 * offers no icon, title or status.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.ScrollSender;

public class ScreenOffAction implements EdgeAction {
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
        // The squeeze type is passed along with the action name.
        ScrollSender.sendAction(context, "Screen_off", squeezeType);
    }
}
