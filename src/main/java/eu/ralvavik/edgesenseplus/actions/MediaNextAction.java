/*
 * Skips to the next media track by having Helper send the media-next key event. The action offers
 * no icon, title or status.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.view.KeyEvent;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class MediaNextAction implements EdgeAction {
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
        // How the key event is dispatched is left to Helper.sendMediaKeyEvent.
        Helper.sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }
}
