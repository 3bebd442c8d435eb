/*
 * Launches the Google Duo app as a squeeze action and shows an app-not-found toast when the
 * package has no launch intent; press type, orientation and argument are ignored, and it reports
 * no status, title or icon.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;

public class GoogleDuoCallAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.tachyon");
        if (launchIntent == null) {
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        } else {
            // NEW_TASK is required because the context may not be an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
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
