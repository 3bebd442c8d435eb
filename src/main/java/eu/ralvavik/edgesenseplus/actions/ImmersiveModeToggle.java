/*
 * Toggles immersive mode through the global policy_control setting. perform writes the cleared
 * value immersive.full= when isImmersivePolicyActive reports a policy. Otherwise it writes an
 * immersive rule of the stored type for apps, with one package excluded.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class ImmersiveModeToggle implements EdgeAction {
    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        // The stored type becomes the middle part of the key and defaults to full.
        String immersiveType = Helper.getSharedPreferences(context).getString("immersive_mode_type", "full");

        // For example, type navigation gives immersive.navigation=apps followed by the exclusion
        // of one package.
        String value = "immersive." + immersiveType + "=apps,-com.google.android.googlequicksearchbox";
        Settings.Global.putString(context.getContentResolver(), "policy_control", isImmersivePolicyActive(context) ? "immersive.full=" :  value);
    }

    /**
     * A missing setting and the three empty rules immersive.full=, immersive.navigation= and
     * immersive.status= count as inactive; any other string, including a rule perform wrote,
     * counts as active.
     */
    public static boolean isImmersivePolicyActive(Context context) {
        String value;
        if (Settings.Global.getString(context.getContentResolver(), "policy_control") != null) {
            value = Settings.Global.getString(context.getContentResolver(), "policy_control");
        } else {
            value = "immersive.full=";
        }

        boolean isClearedValue = value.equals("immersive.full=") || value.equals("immersive.navigation=") ||
                value.equals("immersive.status=");

        return !isClearedValue;
    }
}
