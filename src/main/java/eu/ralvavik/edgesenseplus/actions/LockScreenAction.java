/*
 * Locks the screen at once through DevicePolicyManager.lockNow. Without device admin rights it
 * shows a long toast asking for them and returns.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class LockScreenAction implements EdgeAction {
    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context,
                        String squeezeType,
                        ActionManager.Orientation orientation,
                        Object extra) {
        // Checked first because lockNow throws a SecurityException when the app is not an active
        // device admin.
        if (!Helper.isDeviceAdmin(context)) {
            Toast.makeText(context, R.string.toast_enable_admin_permissions, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.lockNow();
    }
}
