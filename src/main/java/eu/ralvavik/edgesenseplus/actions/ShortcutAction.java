/*
 * Starts a stored or passed intent URI. perform picks the URI and returns quietly when it is
 * empty. On Pixel devices with root it hands the URI to am start in a root shell; otherwise it
 * parses it with Intent.parseUri and starts it directly or through a PendingIntent.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class ShortcutAction implements EdgeAction {
    /**
     * Builds the preference key from press type and orientation: longpress in LANDSCAPE gives
     * shortcut_long_landscape, and singlepress in FLAT gives shortcut_short_flat. Any other
     * orientation adds no suffix, and an unrecognised press type leaves only shortcut_ plus the
     * suffix.
     */
    private String getPreferenceKey(String pressType, ActionManager.Orientation o) {
        String key = "shortcut_";
        if (pressType.equals("singlepress")) {
            key += "short";
        } else if (pressType.equals("longpress")) {
            key += "long";
        } else if (pressType.equals("doublepress")) {
            key += "double";
        }
        if (o == ActionManager.Orientation.FLAT) {
            key += "_flat";
        } else if (o == ActionManager.Orientation.LANDSCAPE) {
            key += "_landscape";
        }
        return key;
    }

    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        String shortcutUrl = Helper.getSharedPreferences(context).getString(getPreferenceKey(pressType, orientation), "");
        // A non-null argument overrides the stored shortcut.
        if (arg != null) {
            shortcutUrl = arg.toString();
        }
        if (TextUtils.isEmpty(shortcutUrl)) {
            return;
        }
        if (Helper.isRootEnabled(context)) {
            // With root, the screen is woken first by injecting the power key if it is off; this
            // happens for both the Pixel path and the general path.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean interactive = powerManager.isInteractive();
            if (!interactive) {
                RootShellHelper.runRootCommand("input keyevent 26");
            }

            // Backslashes are doubled before the other replacements, so the backslashes those
            // replacements add are not doubled again.
            if (Helper.isPixelDevice()) {
                // escape characters the shell interprets inside double quotes
                String escapedUrl = shortcutUrl.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("$", "\\$").replace("`", "\\`");
                RootShellHelper.runRootCommand("am start \"intent:" + escapedUrl + "\"");
                return;
            }

        }
        // A malformed URI or a failed start throws and is dropped without a message.
        try {
            Intent launchIntent = Intent.parseUri(shortcutUrl, 0);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!Helper.isSystemModEnabled(context)) {
                context.startActivity(launchIntent);
            } else {
                PendingIntent.getActivity(context, 0, launchIntent, 0).send();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
