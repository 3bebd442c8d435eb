package eu.ralvavik.edgesenseplus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.ralvavik.edgesenseplus.PressDetector;
import eu.ralvavik.edgesenseplus.R;

/**
 * Started by the Xposed module with startForegroundService for each squeeze; extra "gesture" is
 * "singlepress" or "longpress".
 */
public class EdgeSensePlusService extends Service {

    private static final String CHANNEL = "squeeze";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call must be answered by startForeground within seconds.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.squeeze_channel), NotificationManager.IMPORTANCE_MIN));
        // The id is 1 every time, so each press updates the same notification. Minimum importance
        // keeps the channel out of the status bar.
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // A missing or unknown gesture only brings the service to the foreground.
        String gesture = intent == null ? null : intent.getStringExtra("gesture");
        // A new detector per press, as SinglePressActivity does: press times live in the prefs, and
        // each ActionManager reads the sensors once, so the orientation is that of this press.
        if ("singlepress".equals(gesture)) {
            new PressDetector(this).performSinglePress();
        } else if ("longpress".equals(gesture)) {
            new PressDetector(this).handleLongPress();
        }
        // The service is not restarted after being killed, so a press lost that way is not
        // replayed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
