/*
 * Sends the app-defined POWER_SAVER broadcast and reports status from
 * PowerManager.isPowerSaveMode. The gesture, orientation and parameter arguments are ignored.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class PowerSaverToggle implements EdgeAction {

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
        // Returns the disabled string while power-save mode is on and the enabled string while it
        // is off.
        return context.getString(((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        Intent i = new Intent("com.example.edgesenseplus.action.POWER_SAVER");
        // Explicit to this app: an implicit broadcast doesn't reach a manifest receiver from Android O.
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }
}
