/*
 * Toggles Wi-Fi and reports it with an icon, a title and a status label.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class WifiToggleAction implements EdgeAction {
    /**
     * Fetched again on each perform call.
     */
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
        // ActionManager asks right after perform, before Wi-Fi has switched, so the labels name
        // the state it is switching to.
        return context.getString(((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .isWifiEnabled() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The current state is read once and the opposite state is requested from it.
        boolean isEnabled = wifiManager.isWifiEnabled();
        wifiManager.setWifiEnabled(!isEnabled);
    }

}
