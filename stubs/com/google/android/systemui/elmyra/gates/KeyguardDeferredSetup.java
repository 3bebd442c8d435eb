// Stands in for Pixel SystemUI's elmyra KeyguardDeferredSetup gate: blocked until the setup wizard
// has completed. Hookable methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.content.Context;
import android.provider.Settings;

import de.robv.android.xposed.XposedBridge;

public class KeyguardDeferredSetup extends Gate {

    public KeyguardDeferredSetup(Context context) {
        super(context);
    }

    @Override
    public boolean isBlocked() {
        return (Boolean) XposedBridge.invokeHooked(KeyguardDeferredSetup.class, "isBlocked", this, () -> !isSuwComplete());
    }

    public boolean isSuwComplete() {
        return (Boolean) XposedBridge.invokeHooked(KeyguardDeferredSetup.class, "isSuwComplete", this,
                () -> Settings.Secure.getInt(mContext.getContentResolver(), "user_setup_complete", 0) != 0);
    }
}
