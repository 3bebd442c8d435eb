/*
 * Toggles the flashlight through Helper.toggleFlashlight and reports its state from the
 * flash_enabled preference.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class FlashlightToggle implements EdgeAction {

    @Override
    public int getTitleRes() {
        return R.string.flashlight;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_flashlight;
    }

    @Override
    public String getStatus(Context context) {
        // The stored flag is read rather than the torch hardware; it is false when the preference
        // was never written.
        boolean flashlightEnabled = Helper.getSharedPreferences(context).getBoolean("flash_enabled", false);
        return context.getString(flashlightEnabled ? R.string.enabled : R.string.disabled);
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        Helper.toggleFlashlight(context);
    }
}
