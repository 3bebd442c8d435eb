// Stands in for Pixel SystemUI's elmyra Gate: a condition under which squeezes do nothing.
package com.google.android.systemui.elmyra.gates;

import android.content.Context;

public abstract class Gate {
    public interface Listener {
        void onGateChanged(Gate gate);
    }

    protected final Context mContext;
    private Listener mListener;

    public Gate(Context context) {
        mContext = context;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void activate() {
        onActivate();
    }

    protected void onActivate() {
    }

    protected void notifyListener() {
        if (mListener != null) {
            mListener.onGateChanged(this);
        }
    }

    public abstract boolean isBlocked();
}
