/*
 * Presents the Wi-Fi radio as a side-panel toggle built on the Toggle base class. The current
 * state comes either from a WIFI_STATE_CHANGED_ACTION broadcast in onReceive or from a direct
 * WifiManager query in getState. Both paths pass the integer Wi-Fi state through toState, so
 * callers only see Toggle State values. toggle flips the radio on a background thread after
 * reporting a transitional state, and openSettings opens the system Wi-Fi settings screen instead.
 */
package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import eu.ralvavik.edgesenseplus.R;

public class WifiToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // The filter holds only this action, and onReceive checks it again so an intent with any
        // other action changes nothing.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.stat_wifi_on : R.drawable.stat_wifi_off;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }

        // A broadcast without the EXTRA_WIFI_STATE extra yields -1, which toState maps to UNKNOWN.
        updateState(toState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)));
    }

    @Override
    protected State getState() {
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is reported as UNKNOWN rather than guessed as on or off.
        if (wifiManager != null) {
            return toState(wifiManager.getWifiState());
        } else {
            return State.UNKNOWN;
        }
    }

    @Override
    public void toggle() {
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the toggle does nothing beyond a debug log, and the displayed
        // state is left as it was.
        if (wifiManager == null) {
            Log.d("WifiButton", "No wifiManager.");
            return;
        }

        // Only ENABLED counts as on: DISABLED, TURNING_OFF, TURNING_ON and UNKNOWN all give enable
        // = true, so a press while Wi-Fi is still turning on asks to enable it again rather than
        // turning it off.
        final boolean enable = getState() != State.ENABLED;
        // The transitional state is shown at once; the finished state arrives later through
        // onReceive when WifiManager broadcasts the change.
        updateState(enable ? State.TURNING_ON : State.TURNING_OFF);
        // setWifiEnabled runs on an AsyncTask worker so the caller's thread is not blocked; its
        // boolean result is discarded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                wifiManager.setWifiEnabled(enable);
                return null;
            }
        }.execute();
    }

    @Override
    protected boolean openSettings() {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the settings activity start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Returns true in every case that reaches this line.
        return true;
    }

    /**
     * Maps the WifiManager states DISABLING, DISABLED, ENABLING and ENABLED; WIFI_STATE_UNKNOWN and
     * any other value become UNKNOWN.
     */
    private State toState(int wifiState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                return State.TURNING_OFF;
            case WifiManager.WIFI_STATE_DISABLED:
                return State.DISABLED;
            case WifiManager.WIFI_STATE_ENABLING:
                return State.TURNING_ON;
            case WifiManager.WIFI_STATE_ENABLED:
                return State.ENABLED;
            default:
                return State.UNKNOWN;
        }
    }
}
