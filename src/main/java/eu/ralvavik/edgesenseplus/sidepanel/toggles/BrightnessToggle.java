package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.net.Uri;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.BrightnessCycleAction;

import java.util.Collections;
import java.util.List;

/**
 * Steps brightness through the levels enabled in brightness_states, as the squeeze action does;
 * shown as on while brightness is automatic.
 */
public class BrightnessToggle extends Toggle {
    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_brightness_on : R.drawable.toggle_brightness_off;
    }

    @Override
    protected State getState() {
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new BrightnessCycleAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    public List<Uri> getObservedUris() {
        return Collections.singletonList(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_DISPLAY_SETTINGS);
    }
}
