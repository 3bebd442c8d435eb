/*
 * Opens a voice assistant by one of two paths. On a Pixel device with root and the Pixel mod
 * enabled, it sends a broadcast and wakes the screen. Otherwise it starts the search long-press
 * activity, falling back to the Google app's voice search activity. Any failure the inner fallback
 * does not catch shows an app-not-found toast.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

public class GoogleAssistantAction implements EdgeAction {
    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        try {
            Log.d("GoogleAssistant", "Is Pixel device: " + Helper.isPixelDevice());
            Log.d("GoogleAssistant", "isRootEnabled: " + Helper.isRootEnabled(context));
            Log.d("GoogleAssistant", "isPixelModEnabled: " + Helper.isPixelModEnabled());
            // All three checks must pass for the broadcast path; the log lines above print each
            // result.
            if (Helper.isPixelDevice() && Helper.isRootEnabled(context) && Helper.isPixelModEnabled()) {
                Log.d("GoogleAssistant", "Launching ROOT GA");
                Intent intent = new Intent("com.example.edgesenseplus.action.ASSISTANT");
                context.sendBroadcast(intent);

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean interactive = powerManager.isInteractive();
                // If the screen is off, key code 26 (POWER) is injected as root to wake it.
                if (!interactive) {
                    RootShellHelper.runRootCommand("input keyevent 26");
                }
            } else {
                Log.d("GoogleAssistant", "Launching NON ROOT GA");
                try {
                    Intent searchLongPressIntent = new Intent("android.intent.action.SEARCH_LONG_PRESS");
                    searchLongPressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    SearchManager searchManager =
                            (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

                    if(searchManager != null) {
                        // Any search UI already showing is dismissed before the long-press intent
                        // starts.
                        searchManager.stopSearch();
                    }

                    context.startActivity(searchLongPressIntent);
                } catch (Exception e) {
                    // Reached when the long-press intent cannot be started; if this explicit
                    // fallback also throws, the outer catch shows its toast.
                    Intent intent = new Intent();
                    intent.setPackage("com.google.android.googlequicksearchbox");
                    intent.setClassName("com.google.android.googlequicksearchbox",
                            "com.google.android.googlequicksearchbox.VoiceSearchActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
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
