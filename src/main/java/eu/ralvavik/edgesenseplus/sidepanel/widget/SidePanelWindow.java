/*
 * A FrameLayout that is placed straight into the WindowManager as an overlay window holding one
 * side panel. setSideBar installs the panel as the single child, and setPosition picks the screen
 * edge, window size, gravity, window type and slide animations. addToWindow then adds the frame
 * with those params and plays the open animation on the child. close plays the close animation,
 * whose end listener removes the frame, and shown tracks whether the frame is currently added.
 * Key-down and touch-down events are forwarded to a PanelCallback.
 */
package eu.ralvavik.edgesenseplus.sidepanel.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;

public class SidePanelWindow extends FrameLayout implements View.OnTouchListener {
    /**
     * Optional; every use checks it for null first.
     */
    PanelCallback callback;
    private Animation closeAnimation;
    private Animation openAnimation;
    /**
     * Set by addToWindow and cleared only by removeFromWindow, so it still reads true while a
     * close animation runs.
     */
    private boolean shown = false;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;

    public interface PanelCallback {
        void onBackPressed();

        void onTouched();
    }

    public SidePanelWindow(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        new PanelSettings(getContext());
        setOnTouchListener(this);
    }

    public void removeFromWindow() {
        if (this.windowManager != null) {
            // The frame must currently be attached; removeView on a view this manager does not
            // hold throws.
            this.windowManager.removeView(this);
        }
        this.shown = false;
    }

    public void close() {
        // Child 0 is the panel from setSideBar. With a close animation, removal waits for its end
        // listener; otherwise the frame is removed at once.
        if (this.closeAnimation != null) {
            getChildAt(0).startAnimation(this.closeAnimation);
        } else {
            removeFromWindow();
        }
    }

    public boolean isPanelShown() {
        return this.shown;
    }

    public void addToWindow() {
        if (this.windowManager != null) {
            // Needs setPosition first, since the params come from windowParams, and setSideBar
            // first, since the open animation targets child 0.
            this.windowManager.addView(this, getWindowLayoutParams());
            if (this.openAnimation != null) {
                getChildAt(0).startAnimation(this.openAnimation);
            }
        }
        // shown becomes true even when there is no WindowManager and nothing was added.
        this.shown = true;
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Any key's ACTION_DOWN, not only Back, triggers onBackPressed; the event still goes on to
        // normal dispatch afterwards.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && this.callback != null) {
            this.callback.onBackPressed();
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return this.windowParams;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the first touch of a gesture notifies the callback, and returning true consumes
        // every event that reaches the frame itself.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.callback != null) {
            this.callback.onTouched();
        }
        return true;
    }

    public void setCallback(PanelCallback panelCallback) {
        this.callback = panelCallback;
    }

    public void setCloseAnimation(int animationResId) {
        this.closeAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
        // Removal is tied to the end of this animation, so close only detaches the frame after the
        // slide-out finishes.
        this.closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                removeFromWindow();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    public void setOpenAnimation(int animationResId) {
        this.openAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
    }

    public void setPosition(int position) {

        if (windowParams != null) {
            // Old params are dropped and rebuilt; a frame already added keeps its previous layout
            // until the next addToWindow.
            this.windowParams = null;
        }

        switch (position) {
            default:
                break;
            // 0: right edge, content width, full height; slides in from and out to the right.
            case 0:
                setOpenAnimation(R.anim.slide_in_right);
                setCloseAnimation(R.anim.slide_out_right);
                // Only FLAG_HARDWARE_ACCELERATED is set, so the window stays focusable and
                // receives the key events handled in dispatchKeyEvent.
                this.windowParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT
                );
                this.windowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;

            // 1: same size as 0 but on the left edge.
            case 1:
                setOpenAnimation(R.anim.slide_in_left);
                setCloseAnimation(R.anim.slide_out_left);
                this.windowParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT
                );
                this.windowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;

            // 2: bottom edge, full width, content height; slides up to open and down to close.
            case 2:
                setOpenAnimation(R.anim.slide_in_up);
                setCloseAnimation(R.anim.slide_out_down);
                this.windowParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT
                );
                this.windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        // Above API 25 (Android 8.0 and later) app overlay windows must use
        // TYPE_APPLICATION_OVERLAY, so it replaces TYPE_SYSTEM_ALERT.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            this.windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }

    public void setSideBar(RelativeLayout panel) {
        // Any earlier panel is removed first, keeping the panel at child index 0 where the
        // animations expect it; the frame then takes the panel's own layout params.
        removeAllViews();
        addView(panel);
        setLayoutParams(panel.getLayoutParams());
    }
}
