/*
 * Toggles a keep-awake screen timeout. perform swaps the system screen_off_timeout between
 * 999999999 and the timeout saved in preferences before the switch. getStatus reports enabled
 * exactly when the current timeout equals 999999999.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class KeepAwakeAction implements EdgeAction {
    @Override
    public int getIconRes() {
        return R.drawable.ic_lightbulb;
    }

    @Override
    public int getTitleRes() {
        return R.string.keep_awake;
    }

    @Override
    public String getStatus(Context context) {
        return context.getString(
                (Settings.System.getInt(context.getContentResolver(), "screen_off_timeout", 0)
                        == 999999999) ? R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        SharedPreferences preferences = Helper.getSharedPreferences(context);

        // Used only when no earlier timeout was saved: 60 * 1000 = 60000 ms, one minute.
        int defaultValue = 60 * 1000;
        int currentTimeout = Settings.System
                .getInt(context.getContentResolver(), "screen_off_timeout", 0);

        int newTimeout;

        // 999999999 ms serves as the "keep awake" timeout; the previous value is saved to restore it later
        if (currentTimeout !=  999999999) {
            Helper.getSharedPreferences(context).edit().putInt("timeout_old",
                    currentTimeout).apply();
            newTimeout =  999999999;
        } else {
            // Example: a timeout of 30000 is saved as timeout_old and replaced by 999999999, and
            // the next squeeze reads 30000 back.
            newTimeout = preferences.getInt("timeout_old", defaultValue);
        }


        // Writing to Settings.System requires the app to hold permission to modify system
        // settings.
        Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", newTimeout);
    }
}
