/*
 * Opens the HTC quick launcher's EDGE_SENSE_EX activity through an intent bound to its package. It
 * starts the activity directly, or, when the system mod is enabled, sends the same intent through
 * a PendingIntent.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class HtcQuickLauncherAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        try {
            Intent intent = new Intent("com.htc.quicklauncher.action.EDGE_SENSE_EX");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setPackage("com.htc.quicklauncher");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!Helper.isSystemModEnabled(context)) {
                context.startActivity(intent);
            } else {
                PendingIntent.getActivity(context, 0, intent, 0).send();
            }
        } catch (Exception e) {
            // Any exception, including a missing target activity, ends in a fixed "Not installed"
            // toast that is not a string resource.
            Toast.makeText(context, "Not installed", Toast.LENGTH_SHORT).show();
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
