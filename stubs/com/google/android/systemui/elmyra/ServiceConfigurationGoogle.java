// Stands in for Pixel SystemUI's elmyra ServiceConfigurationGoogle: the sensor, actions, gates and
// feedback effects of the squeeze service.
package com.google.android.systemui.elmyra;

import android.content.Context;

import com.google.android.systemui.elmyra.actions.Action;
import com.google.android.systemui.elmyra.actions.LaunchOpa;
import com.google.android.systemui.elmyra.feedback.FeedbackEffect;
import com.google.android.systemui.elmyra.feedback.HapticClick;
import com.google.android.systemui.elmyra.gates.CameraVisibility;
import com.google.android.systemui.elmyra.gates.Gate;
import com.google.android.systemui.elmyra.gates.KeyguardDeferredSetup;
import com.google.android.systemui.elmyra.gates.NavigationBarVisibility;
import com.google.android.systemui.elmyra.gates.TelephonyActivity;
import com.google.android.systemui.elmyra.gates.WakeMode;
import com.google.android.systemui.elmyra.sensors.GestureSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceConfigurationGoogle {
    private final List<FeedbackEffect> mFeedbackEffects;
    private final List<Action> mActions;
    private final List<Gate> mGates;
    private final GestureSensor mGestureSensor = new GestureSensor();

    public ServiceConfigurationGoogle(Context context) {
        mFeedbackEffects = Collections.singletonList(new HapticClick(context));
        mActions = Collections.singletonList(new LaunchOpa(context, Collections.emptyList()));
        mGates = Arrays.asList(new CameraVisibility(context), new KeyguardDeferredSetup(context),
                new TelephonyActivity(context), new WakeMode(context), new NavigationBarVisibility(context));
    }

    public List<FeedbackEffect> getFeedbackEffects() {
        return mFeedbackEffects;
    }

    public List<Action> getActions() {
        return mActions;
    }

    public List<Gate> getGates() {
        return mGates;
    }

    public GestureSensor getGestureSensor() {
        return mGestureSensor;
    }
}
