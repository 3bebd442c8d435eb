// Stands in for Pixel SystemUI's ElmyraService: passes squeezes from the gesture sensor to the
// active action and the feedback effects. Its constructor runs through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.systemui.elmyra.actions.Action;
import com.google.android.systemui.elmyra.feedback.FeedbackEffect;
import com.google.android.systemui.elmyra.gates.Gate;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import de.robv.android.xposed.XposedBridge;

import java.util.List;

public class ElmyraService {
    private List<Action> mActions;
    private List<FeedbackEffect> mFeedbackEffects;
    private List<Gate> mGates;
    private GestureSensor mGestureSensor;
    private GestureSensor.Listener mGestureListener;
    private PowerManager.WakeLock mWakeLock;
    private long mLastPrimedGesture;
    private int mLastStage;

    public ElmyraService(Context context, ServiceConfigurationGoogle serviceConfiguration) {
        // The constructor body runs inside XposedBridge.invokeHooked, so hooks on the constructor
        // fire around it. The real SystemUI class makes no Xposed call.
        XposedBridge.invokeHooked(ElmyraService.class, null, this, () -> {
            mActions = serviceConfiguration.getActions();
            mFeedbackEffects = serviceConfiguration.getFeedbackEffects();
            mGates = serviceConfiguration.getGates();
            mWakeLock = context.getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Elmyra/ElmyraService");
            mGestureListener = new GestureListener();
            mGestureSensor = serviceConfiguration.getGestureSensor();
            mGestureSensor.setGestureListener(mGestureListener);
            for (Gate gate : mGates) {
                gate.activate();
            }
            return null;
        }, context, serviceConfiguration);
    }

    // The action a squeeze runs: the first one, or none while a gate blocks.
    private Action updateActiveAction() {
        for (Gate gate : mGates) {
            if (gate.isBlocked()) {
                return null;
            }
        }
        return mActions.get(0);
    }

    private class GestureListener implements GestureSensor.Listener {
        @Override
        public void onGestureProgress(GestureSensor sensor, float progress, int stage) {
            Action action = updateActiveAction();
            if (action != null) {
                action.onProgress(progress, stage);
                for (FeedbackEffect effect : mFeedbackEffects) {
                    effect.onProgress(progress, stage);
                }
            }
            if (stage != mLastStage) {
                if (stage == 2) {
                    mLastPrimedGesture = SystemClock.uptimeMillis();
                }
                mLastStage = stage;
            }
        }

        @Override
        public void onGestureDetected(GestureSensor sensor, GestureSensor.DetectionProperties detectionProperties) {
            mLastPrimedGesture = 0;
            mWakeLock.acquire(2000);
            Action action = updateActiveAction();
            if (action != null) {
                action.onTrigger(detectionProperties);
                for (FeedbackEffect effect : mFeedbackEffects) {
                    effect.onResolve(detectionProperties);
                }
            }
        }
    }
}
