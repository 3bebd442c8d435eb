// Stands in for Pixel SystemUI's elmyra Action: what a squeeze does, with its own feedback effects.
package com.google.android.systemui.elmyra.actions;

import android.content.Context;

import com.google.android.systemui.elmyra.feedback.FeedbackEffect;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import java.util.List;

public abstract class Action {
    protected final Context mContext;
    private final List<FeedbackEffect> mFeedbackEffects;

    public Action(Context context, List<FeedbackEffect> feedbackEffects) {
        mContext = context;
        mFeedbackEffects = feedbackEffects;
    }

    public void onProgress(float progress, int stage) {
        for (FeedbackEffect effect : mFeedbackEffects) {
            effect.onProgress(progress, stage);
        }
    }

    public abstract void onTrigger(GestureSensor.DetectionProperties detectionProperties);
}
