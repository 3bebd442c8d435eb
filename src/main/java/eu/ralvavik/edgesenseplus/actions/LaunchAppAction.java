/*
 * Launches the app chosen for a squeeze type and orientation. perform takes the package name from
 * shared preferences under the key built by getPreferenceKey, or from extra when one is passed,
 * and resolves its launch intent. With root or the pixel mod it may wake the screen and start the
 * activity by shell command; otherwise it starts the intent directly or through a PendingIntent.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class LaunchAppAction implements EdgeAction {

    /**
     * Builds the key from squeeze type and orientation. For example, longpress in LANDSCAPE gives
     * app_long_landscape and singlepress in PORTRAIT gives app_short; any other type or
     * orientation adds nothing for that part.
     */
    public static String getPreferenceKey(String squeezeType,
                                            ActionManager.Orientation orientation) {
        String key = "app_";
        if (squeezeType.equals("singlepress")) {
            key += "short";
        } else if (squeezeType.equals("longpress")) {
            key += "long";
        } else if (squeezeType.equals("doublepress")) {
            key += "double";
        }
        if (orientation == ActionManager.Orientation.FLAT) {
            key += "_flat";
        } else if (orientation == ActionManager.Orientation.LANDSCAPE) {
            key += "_landscape";
        }
        return key;
    }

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
        String packageName =
                Helper.getSharedPreferences(context).getString(getPreferenceKey(squeezeType,
                        orientation), null);

        // A non-null extra overrides the stored choice.
        if (extra != null) {
            packageName = extra.toString();
        }

        // With a null or empty package name, nothing is launched.
        if(TextUtils.isEmpty(packageName)) return;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(launchIntent == null) {
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Helper.isRootEnabled(context) || Helper.isPixelModEnabled()) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // If the screen is not interactive, the power key is sent first to wake it.
            if (!powerManager.isInteractive()) {
                RootShellHelper.runRootCommand("input keyevent " + KeyEvent.KEYCODE_POWER);
            }
            if (Helper.isPixelDevice()) {
                    // Starts the component as package/class with am start and returns, so the
                    // intent path below is skipped.
                    RootShellHelper.runRootCommand(
                            "am start " +
                                    launchIntent.getPackage() + "/" +
                                    launchIntent.getComponent().getClassName());
                    return;
            }
        }
        // Any exception from starting the activity or sending the PendingIntent is swallowed.
        try {
            if (!Helper.isSystemModEnabled(context)) {
                context.startActivity(launchIntent);
            } else {
                PendingIntent.getActivity(context, 0, launchIntent, 0).send();
            }
        } catch (Exception e) { }

    }
}
