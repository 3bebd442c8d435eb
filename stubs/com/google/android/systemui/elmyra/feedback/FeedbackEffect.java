// Stands in for Pixel SystemUI's elmyra FeedbackEffect: what the user feels or sees of a squeeze.
package com.google.android.systemui.elmyra.feedback;

import com.google.android.systemui.elmyra.sensors.GestureSensor;

public interface FeedbackEffect {
    void onProgress(float progress, int stage);

    void onResolve(GestureSensor.DetectionProperties detectionProperties);
}
