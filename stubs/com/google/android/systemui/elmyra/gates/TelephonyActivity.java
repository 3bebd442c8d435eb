// Stands in for Pixel SystemUI's elmyra TelephonyActivity gate: blocked during a call. Hookable
// methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.robv.android.xposed.XposedBridge;

public class TelephonyActivity extends Gate {

    public TelephonyActivity(Context context) {
        super(context);
    }

    @Override
    public boolean isBlocked() {
        return (Boolean) XposedBridge.invokeHooked(TelephonyActivity.class, "isBlocked", this,
                () -> mContext.getSystemService(TelephonyManager.class).getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
    }
}
