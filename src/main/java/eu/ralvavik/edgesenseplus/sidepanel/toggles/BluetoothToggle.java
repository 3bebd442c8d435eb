package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.BluetoothToggleAction;

public class BluetoothToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_bluetooth_on : R.drawable.toggle_bluetooth_off;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateState(toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)));
    }

    @Override
    protected State getState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? State.UNKNOWN : toState(adapter.getState());
    }

    @Override
    public void toggle() {
        new BluetoothToggleAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    private State toState(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return State.DISABLED;
            case BluetoothAdapter.STATE_TURNING_ON:
                return State.TURNING_ON;
            case BluetoothAdapter.STATE_ON:
                return State.ENABLED;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return State.TURNING_OFF;
            default:
                return State.UNKNOWN;
        }
    }
}
