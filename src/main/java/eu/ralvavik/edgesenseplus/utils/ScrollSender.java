package eu.ralvavik.edgesenseplus.utils;

import android.content.Context;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.services.ActionAccessibilityService;

public class ScrollSender {

    /**
     * Hands the action to the accessibility service. While the user has not enabled it, nothing
     * runs and a toast says so.
     */
    public static void sendAction(Context context, String action, String pressType) {
        // running is read once into a local, so a service that stops after the null check cannot
        // cause a null dereference.
        ActionAccessibilityService service = ActionAccessibilityService.running;
        if (service == null) {
            Toast.makeText(context, R.string.accessibility_service_disabled, Toast.LENGTH_LONG).show();
            return;
        }
        service.perform(action, pressType);
    }
}
