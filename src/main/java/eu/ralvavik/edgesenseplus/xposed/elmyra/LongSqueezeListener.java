/*
 * Handles squeeze-sensor gestures for a service object whose feedback effects, wake lock, stage
 * and primed time it reads and writes by reflection. It also registers AssistantReceiver. Each
 * progress event goes first to handlePressure, which times how long pressure stays at or above
 * 0.9. Past a configurable duration, it starts a foreground service with a "longpress" extra and
 * blocks new long squeezes for one second. Otherwise progress goes to the active action and
 * feedback. A detection that follows a long squeeze within that second is swallowed; any other
 * detection triggers the active action.
 */
package eu.ralvavik.edgesenseplus.xposed.elmyra;

import android.app.AndroidAppHelper;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.systemui.elmyra.actions.Action;
import com.google.android.systemui.elmyra.feedback.FeedbackEffect;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import de.robv.android.xposed.XposedHelpers;

import java.util.List;

public class LongSqueezeListener implements GestureSensor.Listener {

    private Context context;
    /**
     * The elapsedRealtime when pressure first reached the threshold; 0 means no hold is being
     * timed.
     */
    private long firstDowntime = 0;
    /**
     * The elapsedRealtime before which no new long squeeze fires; it stays 0 until the first one.
     */
    private long nextLongSqueezeTime;
    /**
     * Set when a long squeeze fires, so that the next detection inside the cooldown is swallowed
     * once.
     */
    private boolean longPressTriggered;
    private PowerManager powerManager;
    private List<FeedbackEffect> feedbackEffects;
    private PowerManager.WakeLock wakeLock;
    private Object elmyraService;

    public LongSqueezeListener(Object elmyraService) {
        this.elmyraService = elmyraService;

        context = AndroidAppHelper.currentApplication();
        this.powerManager = context.getSystemService(PowerManager.class);
        // These lists and locks are the service's own objects, shared with it rather than created
        // here.
        feedbackEffects = (List<FeedbackEffect>) XposedHelpers.getObjectField(elmyraService, "mFeedbackEffects");
        wakeLock = (PowerManager.WakeLock) XposedHelpers.getObjectField(elmyraService, "mWakeLock");
        context.registerReceiver(new AssistantReceiver(), new IntentFilter("com.example.edgesenseplus.action.ASSISTANT"));
    }

    @Override
    public void onGestureDetected(GestureSensor gestureSensor, GestureSensor.DetectionProperties detectionProperties) {
        Log.d("Xposed", "onGestureDetected");
        // The primed time is cleared on every detection, including swallowed ones.
        XposedHelpers.setLongField(elmyraService, "mLastPrimedGesture", 0L);

        long millis = SystemClock.elapsedRealtime();

        // Example: a long squeeze at t=5000 sets the limit to 6000; a detection at 5400 is dropped
        // and the flag cleared, so a second detection at 5600 triggers normally.
        if (longPressTriggered && nextLongSqueezeTime != 0 && nextLongSqueezeTime > millis) {
            longPressTriggered = false;
            return;
        }

        longPressTriggered = false;
        // The 2000 ms timeout lets the lock release itself without an explicit release.
        wakeLock.acquire(2000L);

        Action action = (Action) XposedHelpers.callMethod(elmyraService, "updateActiveAction");
        if (action != null) {
            action.onTrigger(detectionProperties);

            Log.d("Xposed", "onTrigger shortsqueeze");

            // With feedback disabled the action still triggers, but no feedback effect resolves.
            if (Settings.System.getInt(context.getContentResolver(), "esp_disable_feedback", 0) == 1) {
                return;
            }

            for (FeedbackEffect feedbackEffect : feedbackEffects) {
                feedbackEffect.onResolve(detectionProperties);
            }
        }

    }

    @Override
    public void onGestureProgress(GestureSensor gestureSensor, float progress, int stage) {
        // A progress event that fires a long squeeze is not forwarded to the action or feedback.
        if (handlePressure(progress)) {
            return;
        }
        Action action = (Action) XposedHelpers.callMethod(elmyraService, "updateActiveAction");
        // Unlike detection, disabling feedback here also skips the action's own onProgress.
        if (action != null && Settings.System.getInt(context.getContentResolver(), "esp_disable_feedback", 0) == 0) {
            action.onProgress(progress, stage);
            for (FeedbackEffect feedbackEffect : feedbackEffects) {
                feedbackEffect.onProgress(progress, stage);
            }
        }
        // The service fields change only when the stage changes; stage 2 stamps the primed time
        // with uptimeMillis, not the elapsedRealtime clock used for squeeze timing.
        if (stage != XposedHelpers.getIntField(elmyraService, "mLastStage")) {
            long millis = SystemClock.uptimeMillis();
            if (stage == 2) {
                XposedHelpers.setLongField(elmyraService, "mLastPrimedGesture", millis);
            }
            XposedHelpers.setIntField(elmyraService, "mLastStage", stage);
        }
    }

    private boolean handlePressure(float pressure) {
        // updates wakelock
        if (!powerManager.isInteractive() && !wakeLock.isHeld()) {
            Log.d("Xposed", "acquire wakelock");
            wakeLock.acquire(2000);
        }

        // return true to avoid normal processing
        Log.d("Xposed", "pressure:" + pressure);
        // Any reading below 0.9 resets timing, so the hold must be continuous.
        if (pressure < 0.9f) {
            Log.d("Xposed", "pressure too low, reset first downtime");
            firstDowntime = 0;
            return false;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Inside the one-second cooldown timing stays reset, so a hold begun there counts only
        // from the first reading after it.
        if (nextLongSqueezeTime != 0 && nextLongSqueezeTime > elapsedRealtime) {
            Log.d("Xposed", "wait for next possible long squeeze in: " + (nextLongSqueezeTime - elapsedRealtime));
            firstDowntime = 0;
            return false;
        }
        // how long must hold in ms
        long longSqueezeDuration = Settings.System.getLong(context.getContentResolver(), "long_squeeze_duration", 700);
        long heldDuration = elapsedRealtime - firstDowntime;
        // Example: the first reading of 0.9 or more at t=1000 sets the downtime; at 1700 the held
        // time is 700, not above 700, so false; at 1701 the squeeze fires.
        if (firstDowntime == 0 || heldDuration <= longSqueezeDuration) {
            if (firstDowntime == 0) {
                firstDowntime = elapsedRealtime;
                Log.d("Xposed", "set downtime: " + firstDowntime);
            }
            return false;
        }
        Log.d("Xposed", "hold long enough, execute edge sense plus");
        firstDowntime = 0;
        triggerLongSqueeze();
        return true;
    }


    private void triggerLongSqueeze() {
        if (!wakeLock.isHeld()) {
            Log.d("Xposed", "acquire wakelock");
            wakeLock.acquire(2000);
        }
        Intent intent = new Intent();
        intent.setClassName("eu.ralvavik.edgesenseplus", "eu.ralvavik.edgesenseplus.services.EdgeSensePlusService");
        intent.putExtra("gesture", "longpress");

        // don't repeat the long squeeze
        nextLongSqueezeTime = SystemClock.elapsedRealtime() + 1000;
        try {
            longPressTriggered = true;
            Log.d("Xposed", "start edgesenseplus mService");
            context.startForegroundService(intent);
            // Feedback resolves with fresh false/false properties and ignores the feedback-disable
            // setting.
            GestureSensor.DetectionProperties detectionProperties = new GestureSensor.DetectionProperties(false, false);
            for (FeedbackEffect feedbackEffect : feedbackEffects) {
                feedbackEffect.onResolve(detectionProperties);
            }
        } catch (Exception exception) {
            Log.d("Xposed", String.valueOf(exception));
        }
        firstDowntime = 0;
    }
}
