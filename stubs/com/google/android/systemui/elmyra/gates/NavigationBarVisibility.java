// Stands in for Pixel SystemUI's elmyra NavigationBarVisibility gate: blocked while the navigation
// bar shows its buttons, except on the keyguard. Its second anonymous class ($2) follows the
// navigation mode. Hookable methods run through the Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.robv.android.xposed.XposedBridge;

public class NavigationBarVisibility extends Gate {
    private final NonGesturalNavigation mNavigationModeGate;
    private boolean mKeyguardShowing;
    private boolean mNavigationBarShowing;

    public NavigationBarVisibility(Context context) {
        super(context);
        mNavigationModeGate = new NonGesturalNavigation(context);
    }

    @Override
    protected void onActivate() {
        IntentFilter keyguardChanges = new IntentFilter(Intent.ACTION_USER_PRESENT);
        keyguardChanges.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateKeyguardState();
            }
        }, keyguardChanges);
        mNavigationModeGate.setListener(new Gate.Listener() {
            @Override
            public void onGateChanged(Gate gate) {
                XposedBridge.invokeHooked(getClass(), "onGateChanged", this, () -> {
                    updateNavigationModeState();
                    return null;
                }, gate);
            }
        });
        mNavigationModeGate.activate();
        updateKeyguardState();
        updateNavigationModeState();
    }

    private void updateKeyguardState() {
        mKeyguardShowing = mContext.getSystemService(KeyguardManager.class).isKeyguardLocked();
        notifyListener();
    }

    private void updateNavigationModeState() {
        XposedBridge.invokeHooked(NavigationBarVisibility.class, "updateNavigationModeState", this, () -> {
            mNavigationBarShowing = mNavigationModeGate.isBlocked();
            notifyListener();
            return null;
        });
    }

    @Override
    public boolean isBlocked() {
        return (Boolean) XposedBridge.invokeHooked(NavigationBarVisibility.class, "isBlocked", this,
                () -> mNavigationBarShowing && !mKeyguardShowing);
    }
}
