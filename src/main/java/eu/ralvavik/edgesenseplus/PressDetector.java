/*
 * Decides whether a squeeze counts as a single or a double press and hands the result to
 * ActionManager as a key string. Each call of performSinglePress compares the current time with
 * the press timestamps kept in shared preferences, so presses detected by separate PressDetector
 * instances are still paired. If any double-press setting is non-zero, a first press is held back
 * for the configured delay and fired later by delayedSinglePress, unless a second press arrives
 * first. Otherwise the single press fires at once. Presses less than 250 ms apart are dropped in
 * both modes.
 */
package eu.ralvavik.edgesenseplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import eu.ralvavik.edgesenseplus.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PressDetector {

    Context context;
    private SharedPreferences prefs;
    private Handler handler;

    ActionManager actionManager;

    /**
     * Fires the held-back single press only if no double press was recorded after the last stored
     * press. The check reads stored timestamps rather than relying on removeCallbacks alone,
     * because removeCallbacks only cancels the runnable of the same instance.
     */
    private final Runnable delayedSinglePress = new Runnable() {
        @Override
        public void run() {
            if (prefs.getLong("last_double_press", 0) < prefs.getLong("last_press", 0)) {
                Log.d("ESP","tooo slow!");
                actionManager.handleSqueeze("singlepress");
            }
        }
    };

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the constructor must run on
     * a thread that has one, such as the main thread.
     */
    public PressDetector(Context context) {
        this.context = context;
        handler = new Handler();
        prefs = Helper.getSharedPreferences(context);
        actionManager = new ActionManager(context);
    }

    public void handleLongPress() {
        actionManager.handleSqueeze("longpress");
    }

    public void performSinglePress() {

        Log.d("ESP","performSinglePress");

        // Single presses are delayed only when at least one double-press-related setting is
        // non-zero. Otherwise the else branch below reacts immediately.
        if (prefs.getInt("doublepress", 0) != 0 ||
                prefs.getInt("doublepress_flat", 0) != 0 ||
                prefs.getInt("doublepress_landscape", 0) != 0 ||
                prefs.getInt("media_control_double", 0) != 0 ||
                prefs.getInt("doublepress_screen_off", 0) != 0 ||
                prefs.getInt("doublepress_flat_screen_off", 0) != 0 ||
                prefs.getInt("doublepress_landscape_screen_off", 0) != 0) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "esp_wakelock");

            SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss:SSS");

            long lastPress = prefs.getLong("last_press", 0);
            Log.d("ESP", "lastPress: " + format.format(new Date(lastPress)));
            long currentPress = System.currentTimeMillis();
            Log.d("ESP", "currentPress: " + format.format(new Date(currentPress)));

            // The delay defaults to 600 ms. The wake lock times out after the same span, so the
            // CPU stays awake until the posted single press can run.
            int delay = prefs.getInt("double_press_delay", 600);
            wakeLock.acquire(delay);

            // For example, with last_press at 1000 and now at 1400 and a delay of 600, the gap is
            // 400. That is at least 250 and under 600, so it is a double press. At 1700 the gap is
            // 700, so it starts a new pending single press.
            boolean doublepress = currentPress - lastPress < delay;

            Log.d("ESP", "delay: " + delay);
            Log.d("ESP", "result: " + (currentPress - lastPress));

            if (currentPress - lastPress < 250) {
                Log.d("ESP", "You are either Son Goku in Ultra Instinct Mode or HTCs Software/Hardware is shitty (-:");
            } else {

                Log.d("ESP", "doublepress: " + doublepress);
                if (doublepress) {
                    handler.removeCallbacks(delayedSinglePress);
                    // last_press is left unchanged here, so the runnable's check sees
                    // last_double_press as newer and stays silent.
                    prefs.edit().putLong("last_double_press", System.currentTimeMillis()).apply();
                    actionManager.handleSqueeze("doublepress");
                    Log.d("ESP", "doAction(ActionManager.KEY_DOUBLE_PRESS)");
                } else {
                    prefs.edit().putLong("last_press", System.currentTimeMillis()).apply();

                    // Cancelling before posting keeps at most one pending single press per
                    // instance.
                    handler.removeCallbacks(delayedSinglePress);
                    handler.postDelayed(delayedSinglePress, delay);
                }
            }
        } else {
            // Without any double-press setting, last_press is updated only when an action actually
            // fires, so the 250 ms guard is measured from the last accepted press.
            long lastPress = prefs.getLong("last_press", 0);
            if(System.currentTimeMillis() - lastPress < 250) {
                Log.d("ESP", "You are either Son Goku in Ultra Instinct Mode or HTCs Software/Hardware is shitty (-:");
            } else {
                actionManager.handleSqueeze("singlepress");
                Log.d("ESP", "doAction(ActionManager.KEY_SINGLE_PRESS)");
                prefs.edit().putLong("last_press",System.currentTimeMillis()).apply();
            }
        }
    }
}
