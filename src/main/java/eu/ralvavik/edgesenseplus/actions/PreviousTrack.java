/*
 * Sends a media previous-track key event through Helper.sendMediaKeyEvent when performed. The
 * gesture, orientation and parameter arguments are ignored, and status is null.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.view.KeyEvent;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class PreviousTrack implements EdgeAction {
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
        Helper.sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }
}
