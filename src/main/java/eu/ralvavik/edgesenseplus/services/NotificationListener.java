package eu.ralvavik.edgesenseplus.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Gives ActionManager the posted notifications (to match media sessions) and clears them for
 * NotificationListenerAction, while the system has the listener connected.
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Set only while the system has the listener connected.
     */
    private static NotificationListener connected;

    @Override
    public void onListenerConnected() {
        connected = this;
    }

    @Override
    public void onListenerDisconnected() {
        connected = null;
    }

    public static StatusBarNotification[] getNotifications() {
        // Returns null while the listener is disconnected, so callers must handle null.
        return connected == null ? null : connected.getActiveNotifications();
    }

    public static void cancelAll() {
        // Nothing happens while the listener is disconnected.
        if (connected != null) {
            connected.cancelAllNotifications();
        }
    }
}
