// Stands in for Pixel SystemUI's elmyra LaunchOpa: the squeeze action that launches the assistant.
// Its hookable methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.actions;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.systemui.elmyra.feedback.FeedbackEffect;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import de.robv.android.xposed.XposedBridge;

import java.util.List;

public class LaunchOpa extends Action {

    public LaunchOpa(Context context, List<FeedbackEffect> feedbackEffects) {
        super(context, feedbackEffects);
    }

    @Override
    public void onTrigger(GestureSensor.DetectionProperties detectionProperties) {
        XposedBridge.invokeHooked(LaunchOpa.class, "onTrigger", this, () -> {
            launchOpa(SystemClock.uptimeMillis());
            return null;
        }, detectionProperties);
    }

    public void launchOpa() {
        launchOpa(0);
    }

    // eventTime: when the squeeze was triggered, 0 when not launched by a squeeze
    private void launchOpa(long eventTime) {
        XposedBridge.invokeHooked(LaunchOpa.class, "launchOpa", this, () -> {
            mContext.startActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }, eventTime);
    }
}
