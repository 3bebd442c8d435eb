/*
 * Shows a full-screen translucent overlay where the user draws a gesture, matches the drawing
 * against the gesture store file, and runs the action encoded in the matching gesture's name.
 * perform loads the store, then either closes a panel that is already open or inflates and adds a
 * new one. The window manager and view are static, so a call on any instance sees a panel opened
 * by another. The gesture listener, the close button and any key event all end in hideOverlay,
 * which removes the view and clears both statics so the next perform builds the panel afresh.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GesturePanelAction implements EdgeAction {
    /**
     * Set by perform and cleared by hideOverlay; perform treats a non-null value as an open panel
     * and closes it instead of opening another.
     */
    static WindowManager windowManager;
    static View overlayView;
    WindowManager.LayoutParams layoutParams;
    GestureOverlayView gestureOverlay;
    private GestureLibrary gestureLibrary;
    private Context context;
    private GestureOverlayView.OnGesturePerformedListener gestureListener = new GestureOverlayView.OnGesturePerformedListener() {
        @Override
        public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
            if (gestureLibrary != null) {
                try {
                    ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
                    ArrayList<GestureMatch> matches = new ArrayList<GestureMatch>();
                    for (Prediction prediction : predictions) {
                        Gesture existingGesture = gestureLibrary.getGestures(prediction.name).get(0);
                        // A prediction counts only if the first stored gesture under its name has
                        // as many strokes as the drawing and its score is above 1.0, so a
                        // two-stroke drawing never matches a one-stroke entry.
                        if (existingGesture.getStrokesCount() == gesture.getStrokesCount() && prediction.score > 1.0) {
                            matches.add(new GestureMatch(prediction.score, prediction.name));
                        }
                    }
                    // With no match the panel stays open, so the user can draw again.
                    if (matches.size() == 0) {
                        Toast.makeText(context, R.string.gesture_not_recognized, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // GestureMatch sorts ascending by score, so the last element is the best
                    // match; Collections.sort is stable, so equal scores keep their order.
                    Collections.sort(matches);
                    String bestMatch = matches.get(matches.size() - 1).gestureName;
                    // The name holds fields split by '|', or by ';' when it has no '|', with the
                    // action id second; for example "x|7" gives id 7 and an empty argument, while
                    // ids 25 and 21 also take the third field as the argument.
                    String[] items = bestMatch.split(bestMatch.contains("|") ? "\\|" : ";");
                    int id = Integer.parseInt(items[1]);
                    String argument = id == 25 || id == 21 ? items[2] : "";
                    ActionManager actionManager = new ActionManager(context);
                    actionManager.performGesture(id, argument);

                } catch (Exception e) {
                    // A non-numeric id, a missing field or a failure inside the action itself ends
                    // up here.
                    Toast.makeText(context, R.string.action_crashed, Toast.LENGTH_SHORT).show();
                }
                // Reached after a successful action or a caught failure, so the panel closes
                // either way.
                hideOverlay();
            }
        }
    };

    /**
     * Returns true only when the store file exists and loads; gestureLibrary is still replaced
     * when loading fails.
     */
    private boolean loadGestures() {
        File file = new File(Helper.getGesturesStorePath(context));
        if (file.exists()) {
            gestureLibrary = GestureLibraries.fromFile(file);
            if (gestureLibrary.load()) {
                return true;
            }
        }
        return false;
    }

    private void showOverlay() {
        try {
            // An addView failure, such as a missing overlay permission or an already attached
            // view, is swallowed and leaves windowManager set, so the next perform takes the close
            // path.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            // ignored
        }
    }

    private void hideOverlay() {
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            // ignored
        }
        // Clearing both statics lets the next perform fetch the window manager again and inflate a
        // new view.
        windowManager = null;
        overlayView = null;
    }

    @Override
    public void perform(Context context, String pressType, ActionManager.Orientation orientation, Object arg) {
        this.context = context;
        // Gestures are reloaded from the store file on every invocation. If the file is missing or
        // unreadable, the panel is not shown; a toast says no gestures were found.
        if (!loadGestures()) {
            Toast.makeText(this.context, R.string.no_gestures_found, Toast.LENGTH_SHORT).show();
            return;
        }
        // A second perform while the panel is shown closes it instead of opening another.
        if (windowManager != null) {
            hideOverlay();
            return;
        }
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (overlayView == null) {
            overlayView = inflater.inflate(R.layout.gesture_panel, null);
        }
        gestureOverlay = overlayView.findViewById(R.id.gestureoverlayview);
        gestureOverlay.addOnGesturePerformedListener(gestureListener);
        gestureOverlay.setGestureColor(Helper.getSharedPreferences(context).getInt("gesture_color", context.getColor(R.color.colorPrimaryDark)));
        // Any key event on either view, for any key and for key down or key up, closes the panel
        // and is consumed.
        overlayView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                hideOverlay();
                return true;
            }
        });
        gestureOverlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                hideOverlay();
                return true;
            }
        });
        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26, the first level above
        // N_MR1; older levels use TYPE_SYSTEM_ALERT.
        int windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive the key events
        // the listeners above react to.
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        showOverlay();
        overlayView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hideOverlay();
            }
        });
    }

    public String getStatus(Context context) {
        return null;
    }

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    /**
     * Orders matches by score alone, lower first; toString gives the gesture name.
     */
    public class GestureMatch implements Comparable<GestureMatch> {
        private double score;
        private String gestureName;

        public GestureMatch(double score, String gestureName) {
            this.score = score;
            this.gestureName = gestureName;
        }

        @Override
        public int compareTo(GestureMatch m) {
            if (this.score > m.score)
                return 1;
            if (this.score < m.score)
                return -1;
            return 0;
        }

        @Override
        public String toString() {
            return gestureName;
        }
    }
}
