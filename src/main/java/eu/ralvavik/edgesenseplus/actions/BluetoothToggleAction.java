package eu.ralvavik.edgesenseplus.actions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

/**
 * Toggles the default Bluetooth adapter.
 */
public class BluetoothToggleAction implements EdgeAction {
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
        // Labels are the reverse of the adapter's real state, and a null adapter fails here.
        return context.getString(
                bluetoothAdapter.isEnabled() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean hasBluetoothAdapter = bluetoothAdapter != null;
        // On devices without Bluetooth nothing happens.
        if (hasBluetoothAdapter) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                bluetoothAdapter.enable();
            }
        }
    }
}
