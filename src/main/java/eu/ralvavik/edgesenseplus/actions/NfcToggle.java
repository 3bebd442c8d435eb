/*
 * Toggles NFC through root shell commands and reports the state from NfcAdapter. perform stores
 * the default adapter and posts toggleNfc to the main looper, so the switch runs after perform has
 * returned.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class NfcToggle implements EdgeAction {

    /**
     * Set by perform; toggleNfc reads it, so toggleNfc must not run before perform has stored an
     * adapter.
     */
    NfcAdapter nfcAdapter;
    @Override
    public int getTitleRes() {
        return R.string.nfc;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_nfc;
    }

    @Override
    public String getStatus(Context context) {
        // ActionManager asks right after perform, before the posted toggle has run, so the labels
        // name the state NFC is switching to.
        return context.getString(NfcAdapter.getDefaultAdapter(context).isEnabled() ? R.string.disabled : R.string.enabled);
    }

    @Override
    public void perform(final Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
               toggleNfc();
            }
        });
    }


    public void toggleNfc() {
        // The direction comes from the adapter's state at the moment the posted task runs, not
        // when the gesture arrived.
        boolean enable = !nfcAdapter.isEnabled();
        RootShellHelper.runRootCommand("svc nfc " + (enable ? "enable" : "disable"));
        // After svc nfc, sed rewrites the nfc_on value in the NFC service's shared preferences
        // file from the old state to the new one, so the stored flag agrees with the switch; for
        // example, when enabling, value="false" becomes value="true".
        RootShellHelper.runRootCommand("sed -i -e 's/\"nfc_on\" value=\"" + (enable ? "false" : "true") +
                "\"/\"nfc_on\" value=\"" + (enable ? "true" : "false") + "\"/g' " +
                "/data/data/com.android.nfc/shared_prefs/NfcServicePrefs.xml");
    }
}
