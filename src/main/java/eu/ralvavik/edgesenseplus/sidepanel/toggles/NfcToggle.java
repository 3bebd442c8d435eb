package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;

/**
 * Switches NFC through the root shell as the NFC squeeze action does; the adapter's state
 * broadcast brings the new state.
 */
public class NfcToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_nfc_on : R.drawable.toggle_nfc_off;
    }

    @Override
    protected State getState() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        return adapter == null ? State.UNKNOWN : adapter.isEnabled() ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new eu.ralvavik.edgesenseplus.actions.NfcToggle().perform(getContext(), null, null, null);
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_NFC_SETTINGS);
    }
}
