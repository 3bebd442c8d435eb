/*
 * Listens for the assistant action broadcast and, on a match, builds a service configuration from
 * the received context and launches the assistant through LaunchOpa with that configuration's
 * feedback effects.
 */
package eu.ralvavik.edgesenseplus.xposed.elmyra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.systemui.elmyra.ServiceConfigurationGoogle;
import com.google.android.systemui.elmyra.actions.LaunchOpa;

public class AssistantReceiver extends BroadcastReceiver {
    public AssistantReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and a new configuration is built on every matching
        // broadcast instead of being kept.
        if ("com.example.edgesenseplus.action.ASSISTANT".equals(intent.getAction())) {
            ServiceConfigurationGoogle serviceConfigurationGoogle = new ServiceConfigurationGoogle(context);
            new LaunchOpa(context, serviceConfigurationGoogle.getFeedbackEffects()).launchOpa();
        }
    }
}
