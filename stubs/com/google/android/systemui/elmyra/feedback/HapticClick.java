// Stands in for Pixel SystemUI's elmyra HapticClick: a click felt when a squeeze resolves.
package com.google.android.systemui.elmyra.feedback;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.google.android.systemui.elmyra.sensors.GestureSensor;

public class HapticClick implements FeedbackEffect {
    private final Vibrator mVibrator;

    public HapticClick(Context context) {
        mVibrator = context.getSystemService(Vibrator.class);
    }

    @Override
    public void onProgress(float progress, int stage) {
    }

    @Override
    public void onResolve(GestureSensor.DetectionProperties detectionProperties) {
        if (!detectionProperties.isHapticConsumed()) {
            mVibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
