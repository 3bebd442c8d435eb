/*
 * Toggles battery saver: it reads the current mode from PowerManager and writes the opposite value
 * to the global low_power setting through the root shell.
 */
package eu.ralvavik.edgesenseplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

/**
 * Receives PowerSaverToggle's broadcast and flips battery saver through the root shell.
 */
public class PowerSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean on = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
        // For example, while saver is on, low_power is set to 0.
        RootShellHelper.runRootCommand("settings put global low_power " + (on ? 0 : 1));
    }
}
