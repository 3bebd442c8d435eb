/*
 * Toggles auto-rotation by flipping the ACCELEROMETER_ROTATION system setting between 0 and 1, and
 * reports it as enabled or disabled.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class RotationAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        ContentResolver contentResolver = context.getContentResolver();
        // A missing setting reads as 0, so the first toggle turns auto-rotation on; any value
        // other than 1 likewise becomes 1.
        Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1 ? 0 : 1);
    }

    public String getStatus(Context context) {
        return context.getString((Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) ? R.string.enabled : R.string.disabled);
    }

    @Override
    public int getTitleRes() {
        return R.string.rotate;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_screen_rotation;
    }
}
