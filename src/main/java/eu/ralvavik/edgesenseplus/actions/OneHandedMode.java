/*
 * Requests one-handed mode with a fixed broadcast action. Title, icon and status are 0, 0 and
 * null, and the gesture arguments are ignored.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;

import eu.ralvavik.edgesenseplus.ActionManager;

/**
 * Sends the one-handed-mode broadcast only to the "android" package.
 */
public class OneHandedMode implements EdgeAction {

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
        // The action string is fixed and no extras are attached, so every gesture sends the same
        // intent.
        Intent intent = new Intent("com.htc.intent.action.ONE_HANDED_MODE");
        intent.setPackage("android");
        context.sendBroadcast(intent);
    }
}
