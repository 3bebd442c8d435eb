/*
 * Toggles the GPS location provider through the secure settings and reports its state as an
 * enabled or disabled string.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class GpsAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        ContentResolver contentResolver = context.getContentResolver();
        // Reads the current provider state and writes its inverse; writing secure settings needs
        // the WRITE_SECURE_SETTINGS permission.
        Settings.Secure.setLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER, !Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER));
    }

    public String getStatus(Context context) {
        // Reports the GPS provider state that perform inverts.
        return context.getString(Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER) ? R.string.enabled : R.string.disabled);
    }

    @Override
    public int getTitleRes() {
        return R.string.gps;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_gps;
    }
}
