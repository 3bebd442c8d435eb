/*
 * Toggles Bluetooth on each squeeze and offers an icon, a title and a status label for display.
 * perform flips the default adapter between enabled and disabled, and getStatus reads the same
 * adapter to pick its label.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class BluetoothToggleAction implements EdgeAction {
    /**
     * Fetched again on every perform call and read only within it.
     */
    BluetoothAdapter bluetoothAdapter;

    @Override
    public int getIconRes() {
        return R.drawable.ic_bluetooth;
    }

    @Override
    public int getTitleRes() {
        return R.string.bluetooth;
    }

    @Override
    public String getStatus(Context context) {
        // ActionManager asks right after perform, before the adapter has switched, so the labels
        // name the state it is switching to.
        return context.getString(
                BluetoothAdapter.getDefaultAdapter().isEnabled() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gives a null default adapter, and then the squeeze does
        // nothing.
        boolean hasBluetoothAdapter = bluetoothAdapter != null;
        if (hasBluetoothAdapter) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                bluetoothAdapter.enable();
            }
        }
    }
}
