package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.net.Uri;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.RotationAction;

import java.util.Collections;
import java.util.List;

public class RotationToggle extends Toggle {
    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_rotation_on : R.drawable.toggle_rotation_off;
    }

    @Override
    protected State getState() {
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new RotationAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    public List<Uri> getObservedUris() {
        return Collections.singletonList(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_DISPLAY_SETTINGS);
    }
}
