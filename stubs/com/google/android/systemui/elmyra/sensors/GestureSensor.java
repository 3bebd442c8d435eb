// Stands in for Pixel SystemUI's elmyra GestureSensor: the squeeze sensor, which reports the
// progress of a squeeze and then the detected gesture to its listener.
package com.google.android.systemui.elmyra.sensors;

import android.os.Handler;
import android.os.Looper;

public class GestureSensor {
    public interface Listener {
        void onGestureDetected(GestureSensor sensor, DetectionProperties detectionProperties);

        void onGestureProgress(GestureSensor sensor, float progress, int stage);
    }

    public static class DetectionProperties {
        final boolean mHapticConsumed;

        // hostSuspended: whether the sensor's host was asleep; nothing here reads it
        public DetectionProperties(boolean hapticConsumed, boolean hostSuspended) {
            mHapticConsumed = hapticConsumed;
        }

        public boolean isHapticConsumed() {
            return mHapticConsumed;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    public void setGestureListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Host side, what the sensor chip reports for a squeeze held heldMillis: full pressure (stage
     * 2, primed) every 100 ms from now on, then the release and the detected gesture.
     */
    public void squeeze(long heldMillis) {
        for (long t = 0; t < heldMillis; t += 100) {
            mHandler.postDelayed(() -> mListener.onGestureProgress(this, 1f, 2), t);
        }
        mHandler.postDelayed(() -> {
            mListener.onGestureProgress(this, 0f, 0);
            mListener.onGestureDetected(this, new DetectionProperties(false, false));
        }, heldMillis);
    }
}
