// Stands in for Pixel SystemUI's elmyra NonGesturalNavigation gate: blocked while the navigation
// bar has buttons (navigation_mode other than 2, gestural). Hookable methods run through the
// Xposed stand-in's bridge.
package com.google.android.systemui.elmyra.gates;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import de.robv.android.xposed.XposedBridge;

public class NonGesturalNavigation extends Gate {
    private boolean mNonGestural;
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            updateMode();
        }
    };

    public NonGesturalNavigation(Context context) {
        super(context);
    }

    @Override
    protected void onActivate() {
        XposedBridge.invokeHooked(NonGesturalNavigation.class, "onActivate", this, () -> {
            mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("navigation_mode"), false, mObserver);
            updateMode();
            return null;
        });
    }

    protected void onDeactivate() {
        XposedBridge.invokeHooked(NonGesturalNavigation.class, "onDeactivate", this, () -> {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            return null;
        });
    }

    private void updateMode() {
        mNonGestural = Settings.Secure.getInt(mContext.getContentResolver(), "navigation_mode", 0) != 2;
        notifyListener();
    }

    @Override
    public boolean isBlocked() {
        return mNonGestural;
    }
}
