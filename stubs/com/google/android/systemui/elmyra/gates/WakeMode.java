// Stands in for Pixel SystemUI's elmyra WakeMode gate: blocked while the screen is off. Hookable
// methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.content.Context;
import android.os.PowerManager;

import de.robv.android.xposed.XposedBridge;

public class WakeMode extends Gate {

    public WakeMode(Context context) {
        super(context);
    }

    @Override
    public boolean isBlocked() {
        return (Boolean) XposedBridge.invokeHooked(WakeMode.class, "isBlocked", this,
                () -> !mContext.getSystemService(PowerManager.class).isInteractive());
    }
}
