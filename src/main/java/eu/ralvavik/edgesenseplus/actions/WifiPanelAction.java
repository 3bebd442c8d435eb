/*
 * Opens the Wi-Fi controls as a squeeze action, ignoring press type, orientation and argument; it
 * reports no status, title or icon.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;

public class WifiPanelAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        // The Wi-Fi panel exists from Android Q on; older releases open the Wi-Fi settings page.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK lets a service or other non-activity context start the panel or settings page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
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
