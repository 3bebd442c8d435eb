package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

/**
 * Sends the one-handed-mode broadcast only to the "android" package. Title, icon and status are
 * taken from the power saver entries.
 */
public class OneHandedMode implements EdgeAction {

    @Override
    public int getTitleRes() {
        return R.string.powersaver;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_power_saver;
    }

    @Override
    public String getStatus(Context context) {
        return context.getString(((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        Intent intent = new Intent("com.htc.intent.action.ONE_HANDED_MODE");
        // Restricting the broadcast to "android" keeps other apps from receiving it.
        intent.setPackage("android");
        context.sendBroadcast(intent);
    }
}
