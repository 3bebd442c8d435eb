package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

/**
 * Switches the torch through Helper.toggleFlashlight, which keeps its state in flash_enabled.
 */
public class FlashlightToggle extends Toggle {
    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_flashlight_on : R.drawable.toggle_flashlight_off;
    }

    @Override
    protected State getState() {
        return Helper.getSharedPreferences(getContext()).getBoolean("flash_enabled", false) ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        Helper.toggleFlashlight(getContext());
        refreshState();
    }
}
