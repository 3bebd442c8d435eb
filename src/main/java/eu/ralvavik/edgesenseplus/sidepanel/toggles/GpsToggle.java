package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.GpsAction;

/**
 * Flips the GPS provider as the GPS squeeze action does; offered only with root.
 */
public class GpsToggle extends Toggle {
    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    @Override
    protected int getIconResource(boolean on) {
        return on ? R.drawable.toggle_gps_on : R.drawable.toggle_gps_off;
    }

    @Override
    protected State getState() {
        return Settings.Secure.isLocationProviderEnabled(getContext().getContentResolver(), LocationManager.GPS_PROVIDER)
                ? State.ENABLED : State.DISABLED;
    }

    @Override
    public void toggle() {
        new GpsAction().perform(getContext(), null, null, null);
        refreshState();
    }

    @Override
    protected boolean openSettings() {
        return startSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }
}
