package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

/**
 * Toggles Wi-Fi on or off.
 */
public class WifiToggleAction implements EdgeAction {
    WifiManager wifiManager;

    @Override
    public int getIconRes() {
        return R.drawable.ic_wifi;
    }

    @Override
    public int getTitleRes() {
        return R.string.wifi;
    }

    @Override
    public String getStatus(Context context) {
        // Shows disabled while Wi-Fi is on: the labels are the reverse of the real state.
        return context.getString(
                wifiManager.isWifiEnabled() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isEnabled = wifiManager.isWifiEnabled();
        // Toggles from the state read just above.
        wifiManager.setWifiEnabled(!isEnabled);
    }

}
