package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.net.Uri;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.Collections;
import java.util.List;

/**
 * Steps the screen-off timeout through the timeouts enabled in screen_on_states; shown as on for
 * any timeout longer than the shortest enabled one.
 */
public class ScreenOnToggle extends Toggle {
    // 15s, 30s, 1m, 2m, 10m, 30m, 60m, in the order of the screen_on_states flags
    private static final int[] timeouts = {15000, 30000, 60000, 120000, 600000, 1800000, 3600000};

    private String[] enabledStates() {
        return Helper.getSharedPreferences(getContext())
                .getString("screen_on_states", "true,true,true,true,true,true,true").split(",");
    }

    private int currentTimeout() {
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_screenon_on : R.drawable.toggle_screenon_off;
    }

    @Override
    protected State getState() {
        String[] states = enabledStates();
        int first = 0;
        while (states[first].equals("false")) first++;
        return currentTimeout() > timeouts[first] ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        String[] states = enabledStates();
        int current = currentTimeout();
        // A timeout outside the list moves to the first enabled one.
        int next = -1;
        for (int i = 0; i < timeouts.length; i++)
            if (timeouts[i] == current) next = i;
        do {
            next = (next + 1) % timeouts.length;
        } while (states[next].equals("false"));
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeouts[next]);
        refreshState();
    }

    @Override
    public List<Uri> getObservedUris() {
        return Collections.singletonList(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_DISPLAY_SETTINGS);
    }
}
