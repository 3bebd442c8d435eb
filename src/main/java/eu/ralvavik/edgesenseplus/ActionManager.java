/*
 * Maps squeeze events and gestures to numbered actions and runs them, then briefly shows the
 * resulting state. At construction it optionally takes one accelerometer and one proximity reading
 * on a helper thread, registers the action table, loads squeeze sounds and prepares the popup
 * overlay. handleSqueeze picks an action code from preferences keyed by press type, orientation
 * and screen state, can override it with media or per-app settings, and hands it to performAction.
 * performAction looks up the EdgeAction, runs it and shows its status as an overlay window or a
 * toast. The extraArg field carries the chosen action's argument from the selection step into
 * performAction.
 */
package eu.ralvavik.edgesenseplus;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.actions.BrightnessCycleAction;
import eu.ralvavik.edgesenseplus.actions.BackKeyAction;
import eu.ralvavik.edgesenseplus.actions.BluetoothToggleAction;
import eu.ralvavik.edgesenseplus.actions.CameraAction;
import eu.ralvavik.edgesenseplus.actions.CallVolumeMuteAction;
import eu.ralvavik.edgesenseplus.actions.ColorInversionToggle;
import eu.ralvavik.edgesenseplus.actions.DoNotDisturbToggle;
import eu.ralvavik.edgesenseplus.actions.DozeAlwaysOnAction;
import eu.ralvavik.edgesenseplus.actions.EdgeAction;
import eu.ralvavik.edgesenseplus.actions.EndCallAction;
import eu.ralvavik.edgesenseplus.actions.FlashlightToggle;
import eu.ralvavik.edgesenseplus.actions.ForceStopAppAction;
import eu.ralvavik.edgesenseplus.actions.GesturePanelAction;
import eu.ralvavik.edgesenseplus.actions.GoogleAssistantAction;
import eu.ralvavik.edgesenseplus.actions.GoogleDuoCallAction;
import eu.ralvavik.edgesenseplus.actions.GpsAction;
import eu.ralvavik.edgesenseplus.actions.HotspotToggleAction;
import eu.ralvavik.edgesenseplus.actions.HtcAlexaAction;
import eu.ralvavik.edgesenseplus.actions.HtcQuickLauncherAction;
import eu.ralvavik.edgesenseplus.actions.ImmersiveModeToggle;
import eu.ralvavik.edgesenseplus.actions.KeepAwakeAction;
import eu.ralvavik.edgesenseplus.actions.LaunchAppAction;
import eu.ralvavik.edgesenseplus.actions.LockScreenAction;
import eu.ralvavik.edgesenseplus.actions.MasterSyncToggleAction;
import eu.ralvavik.edgesenseplus.actions.MediaNextAction;
import eu.ralvavik.edgesenseplus.actions.MediaPlayPauseAction;
import eu.ralvavik.edgesenseplus.actions.MicMuteToggleAction;
import eu.ralvavik.edgesenseplus.actions.MusicVolumeAction;
import eu.ralvavik.edgesenseplus.actions.NfcToggle;
import eu.ralvavik.edgesenseplus.actions.NightDisplayToggle;
import eu.ralvavik.edgesenseplus.actions.NotificationListenerAction;
import eu.ralvavik.edgesenseplus.actions.NotificationPanelToggle;
import eu.ralvavik.edgesenseplus.actions.OneHandedMode;
import eu.ralvavik.edgesenseplus.actions.OpenNotifications;
import eu.ralvavik.edgesenseplus.actions.OpenRecentApps;
import eu.ralvavik.edgesenseplus.actions.PhoneServiceCall;
import eu.ralvavik.edgesenseplus.actions.PowerKeyAction;
import eu.ralvavik.edgesenseplus.actions.PowerSaverToggle;
import eu.ralvavik.edgesenseplus.actions.PreviousApp;
import eu.ralvavik.edgesenseplus.actions.PreviousTrack;
import eu.ralvavik.edgesenseplus.actions.RingerToggleAction;
import eu.ralvavik.edgesenseplus.actions.RotationAction;
import eu.ralvavik.edgesenseplus.actions.ScreenOffAction;
import eu.ralvavik.edgesenseplus.actions.ScreenshotAction;
import eu.ralvavik.edgesenseplus.actions.ScrollDownAction;
import eu.ralvavik.edgesenseplus.actions.ScrollUpAction;
import eu.ralvavik.edgesenseplus.actions.SelfieAction;
import eu.ralvavik.edgesenseplus.actions.ShellCommandAction;
import eu.ralvavik.edgesenseplus.actions.ShortcutAction;
import eu.ralvavik.edgesenseplus.actions.SidebarAction;
import eu.ralvavik.edgesenseplus.actions.SplitScreenAction;
import eu.ralvavik.edgesenseplus.actions.SyncAllAccountsAction;
import eu.ralvavik.edgesenseplus.actions.TaskerQueryAction;
import eu.ralvavik.edgesenseplus.actions.VolumeBigUpAction;
import eu.ralvavik.edgesenseplus.actions.VolumeDownLarge;
import eu.ralvavik.edgesenseplus.actions.VolumeDownSmall;
import eu.ralvavik.edgesenseplus.actions.VolumeDownStep;
import eu.ralvavik.edgesenseplus.actions.VolumeStepUpAction;
import eu.ralvavik.edgesenseplus.actions.WifiPanelAction;
import eu.ralvavik.edgesenseplus.actions.WifiToggleAction;
import eu.ralvavik.edgesenseplus.services.NotificationListener;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.HashMap;
import java.util.List;

public class ActionManager {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = ActionManager.class.getSimpleName();
    private Context context;
    private SharedPreferences preferences;
    private MediaSessionManager mediaSessionManager;
    /**
     * Action code to implementation, filled by registerActions. Codes with no entry, and code 0
     * (mapped to null), make performAction return without doing anything.
     */
    private HashMap<Integer, EdgeAction> actions = new HashMap<>();
    private WindowManager windowManager;
    /**
     * Popup view inflated once in initOverlay and reused. It is re-added to the window manager for
     * each status and removed by hideOverlayRunnable.
     */
    private View overlayView;
    private WindowManager.LayoutParams layoutParams;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    private Handler handler;
    /**
     * Both flags are read once in the constructor. They decide whether sensors are sampled and
     * whether the proximity check in handleSqueeze applies.
     */
    private boolean pocketDetection;
    private boolean gsensorEnabled;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor proximity;
    private SensorEventListener sensorListener;
    /**
     * isFlat, isLandscape and isProximityNear are set from the single reading taken in the
     * constructor. The listener is unregistered right after, so they keep those values for the
     * life of this instance.
     */
    private boolean isFlat;
    private boolean isLandscape;
    private boolean isProximityNear;
    private MediaPlayer shortSqueezeSound;
    private MediaPlayer longSqueezeSound;
    /**
     * Argument for the next performAction call. performGesture sets it, and handleSqueeze, the
     * shell-command lookup and resolvePerAppAction set or clear it.
     */
    private Object extraArg;
    /**
     * Written on the sensor HandlerThread and polled by the constructing thread. volatile makes
     * the write visible to the polling loop.
     */
    private volatile boolean accelerometerReceived = false;
    private volatile boolean proximityReceived = false;
    HandlerThread sensorThread;

    /**
     * Runs on a plain thread started by the constructor. It creates a HandlerThread so that sensor
     * callbacks arrive on that thread's looper, leaving the constructing thread free to poll the
     * received flags.
     */
    Runnable sensorStarter = new Runnable() {
        @Override
        public void run() {
            sensorThread = new HandlerThread("AccelerometerLogListener");
            sensorThread.start();
            Handler handler = new Handler(sensorThread.getLooper());

            // Only the sensors whose feature is enabled are registered, so the constructor waits
            // only for readings it asked for.
            if (gsensorEnabled) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, handler);
            }
            if (pocketDetection) {
                sensorManager.registerListener(sensorListener, proximity, SensorManager.SENSOR_DELAY_FASTEST, handler);
            }
        }
    };

    /**
     * Posted two seconds after a status popup is shown. removeView throws if the view is not
     * attached, for example after the toast mode was used or the view was already removed, so the
     * exception is only logged.
     */
    private Runnable hideOverlayRunnable = new Runnable() {
        public void run() {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                Log.e(TAG, "runnableTimeout: " + e.getMessage());
            }
        }
    };

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this must be built on
     * a thread that has one. The hide runnable then runs on that thread.
     */
    public ActionManager(Context context) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        handler = new Handler();
        preferences = Helper.getSharedPreferences(context);
        mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);

        pocketDetection = preferences.getBoolean("pocket_detection", false);
        gsensorEnabled = preferences.getBoolean("enable_gsensor", false);

        // With neither feature enabled, no sensors are used. isFlat, isLandscape and
        // isProximityNear stay false, so handleSqueeze always takes the portrait path.
        if (pocketDetection || gsensorEnabled) {
            // Read gsensor and proximity once, to know the orientation and if we should ignore squeeze events

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // listen for changes

            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only the first accelerometer event is used. Later events return at once
                    // until the listener is unregistered.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                        if (accelerometerReceived) {
                            return;
                        }
                        /**
                         * Accelerometer sensor meter
                         * Check values for events
                         */
                        float ax = event.values[0];
                        float ay = event.values[1];
                        float az = event.values[2];

                        float normOfG = (float) Math.sqrt(ax * ax + ay * ay + az * az); // g-force
                        // Angle between gravity and the screen normal. Example: lying face up
                        // gives ax=0, ay=0, az=9.8, so acos(1)=0 degrees and the device is flat.
                        // Held upright gives az=0, so acos(0)=90 degrees and it is not flat. Face
                        // down gives 180 degrees, which is also flat.
                        int inclination = (int) Math.round(Math.toDegrees(Math.acos(az / normOfG)));
                        isFlat = inclination < 25 || inclination > 155;
                        // true when device lays on a flat surface

                        if ((ax < -5 && ay < 5 && ay > -5) || (ax > 5 && ay < 5 && ay > -5)) {
                            // landscape detected: gravity mostly along the x axis
                            isLandscape = true;
                        } else {
                            isLandscape = false;

                        }
                        accelerometerReceived = true;
                    } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        if (proximityReceived) {
                            return;
                        }
                        // A reading of 0 counts as near. With three values the second value is
                        // checked, otherwise the first.
                        isProximityNear = false;

                        if (event.values.length == 3) {
                            if (event.values[1] == 0) {
                                isProximityNear = true;
                            }
                        } else if (event.values[0] == 0) {
                            isProximityNear = true;
                        }
                        proximityReceived = true;
                    }
                }

                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };


            // Registration happens on a separate thread while this thread polls every 50 ms below.
            // Each loop keeps waiting until its sensor has delivered one event.
            new Thread(sensorStarter).start();

            if (gsensorEnabled) {
                while (!accelerometerReceived) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (pocketDetection) {
                while (!proximityReceived) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // After one reading per enabled sensor, listening stops. sensorThread is null-checked
            // because the starter thread assigns it.
            sensorManager.unregisterListener(sensorListener);
            if (sensorThread != null && sensorThread.isAlive()) {
                sensorThread.quitSafely();
            }
        }
        // Order matters. The action table, sounds and overlay must all exist before handleSqueeze
        // or performGesture can run.
        registerActions();
        loadSqueezeSounds();
        initOverlay();
    }

    /**
     * executes a gesture
     */
    public void performGesture(int action, String argument) {
        // The gesture's stored argument is passed to the action as its extra argument. Gestures
        // always run in portrait, skipping orientation lookup.
        extraArg = argument;
        // Landscape or flat preference variants and per-app resolution apply only to squeezes.
        this.performAction(action, "gesture", Orientation.PORTRAIT);
    }

    /**
     * executes the configured action for a squeeze event
     */
    public void handleSqueeze(final String source) {
        // Resolution order is: screen-off block, pocket block, landscape keys, flat keys, then
        // plain keys, then media override, then argument or per-app lookup. A value of -1 in any
        // screen-off key cancels the squeeze.
        Orientation orientation = Orientation.PORTRAIT;
        extraArg = null;
        int action = 0;

        // determine squeeze action

        if (!powerManager.isInteractive() && preferences.getInt("disable_screen_off_gestures", 0) == 1) {
            return;
        }

        if (pocketDetection && isProximityNear) {
            return;
        }

        // The screen-off key is consulted only while the screen is off or the keyguard is locked.
        // Otherwise it falls back to the plain landscape key, for example "longpress_landscape".
        // If both are 0, orientation stays PORTRAIT and the plain keys below decide.
        if (!isFlat && isLandscape) {
            if (powerManager.isInteractive() && !keyguardManager.isKeyguardLocked()) {
                action = 0;
            } else {
                action = preferences.getInt(source + "_landscape_screen_off", 0);
                if (action == -1) {
                    return;
                }
            }
            if (action == 0) {
                action = preferences.getInt(source + "_landscape", 0);
            }

            if (action != 0) {
                orientation = Orientation.LANDSCAPE;
            }
        }

        // isFlat and landscape cannot both hold, because landscape requires !isFlat, so at most
        // one of these two blocks runs.
        if (isFlat) {
            if (powerManager.isInteractive() && !keyguardManager.isKeyguardLocked()) {
                action = 0;
            } else {
                action = preferences.getInt(source + "_flat_screen_off", 0);
                if (action == -1) {
                    return;
                }
            }
            if (action == 0) {
                action = preferences.getInt(source + "_flat", 0);
            }
            if (action != 0) {
                orientation = Orientation.FLAT;
            }
        }

        // Portrait fallback with the same screen-off-first rule. Example: an unlocked,
        // interactive, upright phone with "singlepress" = 8 gets action 8, which the table maps to
        // MediaPlayPauseAction.
        if (action == 0) {
            if (powerManager.isInteractive() && !keyguardManager.isKeyguardLocked()) {
                action = 0;
            } else {
                action = preferences.getInt(source + "_screen_off", 0);
                if (action == -1) {
                    return;
                }
            }
            if (action == 0) {
                action = preferences.getInt(source, 0);
            }
        }


        // Behaviors 1 and 2 test AudioManager music, and 3 and 4 test media sessions (see
        // isMediaActive). Behaviors 1 and 4 apply only with the screen off, while 2 and 3 always
        // apply. When one matches, the per-press media action replaces the action found above.
        int selectedBehavior = preferences.getInt("media_controls_behavior", 0);
        if (selectedBehavior != 0 && isMediaActive(selectedBehavior)) {
            if ((selectedBehavior == 2)
                    || (selectedBehavior == 1 && !powerManager.isInteractive())
                    || ((selectedBehavior == 3))
                    || ((selectedBehavior == 4 && !powerManager.isInteractive()))) {

                int mediaAction = 0;
                // get base media control action
                if (source == "singlepress") {
                    // The defaults differ by press type: a short press falls back to 10
                    // (MediaNextAction), a long press to 9 (PreviousTrack), and a double press to
                    // 0, which keeps the action already chosen.
                    mediaAction = preferences.getInt("media_control_short", 10);
                } else if (source == "longpress") {
                    // long
                    mediaAction = preferences.getInt("media_control_long", 9);
                } else if (source == "doublepress") {
                    // double
                    mediaAction = preferences.getInt("media_control_double", 0);
                }

                if (mediaAction != 0) {
                    action = mediaAction;
                }
            }
        }

        // Action 107 is ShellCommandAction. Its command string is stored under the press type plus
        // "_command" and passed as the extra argument.
        if (action == 107) {
            extraArg = Helper.getSharedPreferences(context).getString(source + "_command", "");
        }

        // 1000 is not in the action table. It means "look up the per-app list", which replaces it
        // with a real code, or with 0 if no list is stored.
        if (action == 1000) {
            action = resolvePerAppAction(source, orientation, action);
        }

        // early return on action none
        if (action == 0) return;

        // play sound when squeezed (short / double / long press)
        if ((((source.equals("singlepress") || source.equals("doublepress")) && preferences.getBoolean("short_squeeze_sound", false)))
                || (source.equals("longpress") && preferences.getBoolean("long_squeeze_sound", false))) {
            playSqueezeSound(source);
        }

        performAction(action, source, orientation);
    }

    /**
     * Reads "per_app_<source>[_landscape|_flat]" as ';'-separated entries of
     * "name,action[,argument]". The first entry is the default, and its name is never compared.
     * Later entries override it when their name equals the current top activity from Helper.
     * Example: "x,8;com.app,23" gives 23 while com.app is on top and 8 otherwise.
     */
    private int resolvePerAppAction(String source, Orientation orientation, int action) {
        String currentTask = Helper.getTopActivity(context);
        String orientationStr = "";
        // check for orientation specific per-app code
        if (orientation == Orientation.LANDSCAPE) {
            orientationStr = "_landscape";
        } else if (orientation == Orientation.FLAT) {
            orientationStr = "_flat";
        }

        String perAppSettings = preferences.getString("per_app_" + source + orientationStr, null);
        if (perAppSettings == null) {
            action = 0;
        } else {
            String[] perAppElements = perAppSettings.split(";");

            for (int i = 0; i < perAppElements.length; i++) {
                String[] params = perAppElements[i].split(",");
                if (i == 0) {
                    // first entry is the base action without task specification
                    action = Integer.valueOf(params[1]);
                    if (params.length == 3) {
                        // The stored argument cannot contain the ';' and ',' separators, so those
                        // characters are kept as substitute characters and restored here.
                        extraArg = params[2].replace("\u2020", ";").replace("\u00bf", ",");
                    }
                } else {
                    // An app entry without an argument clears extraArg, so a default entry's
                    // argument does not carry over to an app-specific action. The first matching
                    // entry wins because of the break.
                    if (params.length == 2) {
                        if (params[0].equals(currentTask)) {
                            action = Integer.valueOf(params[1]);
                            extraArg = null;
                            break;
                        }
                    } else if (params.length > 2) {
                        if (params[0].equals(currentTask)) {
                            action = Integer.valueOf(params[1]);
                            extraArg = params[2].replace("\u2020", ";").replace("\u00bf", ",");
                            break;
                        }
                    }
                }
            }
        }
        return action;
    }

    /**
     * executes a given action
     */
    private void performAction(int action, String source, Orientation orientation) {
        // Codes without an entry, and code 0, yield null here.
        EdgeAction actionImpl = actions.get(action);

        // return immediately, if the action is not found
        if (actionImpl == null) return;

        // A nonzero result from Helper means a permission needed by this action is missing. The
        // action is skipped and only a toast is shown.
        int missingPermission = Helper.getPermissionDialog(context, action);

        if (missingPermission != 0) {
            Toast.makeText(context, R.string.permissions_missing, Toast.LENGTH_LONG).show();
            return;
        }

        // A crashing action is reported by toast and log. Execution still continues to the status
        // display below.
        try {
            actionImpl.perform(context, source, orientation, extraArg);
            Log.d(TAG, "executed: " + action);
        } catch (Exception e) {
            Toast.makeText(context, R.string.action_crashed, Toast.LENGTH_LONG).show();
            Log.e(TAG, "doAction execute: " + e.getMessage());
        }

        // only show the overlay if getStatus() does not return null
        String status = actionImpl.getStatus(context);
        if (status != null) {

            ImageView icon = overlayView.findViewById(R.id.image);

            if (actionImpl.getIconRes() != 0) {
                icon.setImageResource(actionImpl.getIconRes());
                icon.setImageAlpha(255);
                // Dims the icon to alpha 100 when the status text equals the localized "disabled"
                // string. Every other status keeps full opacity.
                if (status.equals(context.getString(R.string.disabled))) {
                    icon.setImageAlpha(100);
                }
            }

            int titleRes = actionImpl.getTitleRes();
            TextView state = overlayView.findViewById(R.id.popup_text);

            // Example: title "Wi-Fi" and status "enabled" give "Wi-Fi enabled". Without a title,
            // only the status is shown.
            String text = (titleRes != 0) ? context.getString(titleRes) + " " : "";
            text += status;
            state.setText(text);

            int stateNotificationType = preferences.getInt("state_notification_type", 0);

            // Type 0 shows the overlay window and type 1 a short toast. Any other value shows
            // nothing, but the hide timer is still scheduled.
            if (stateNotificationType == 0) {
                // Removing first allows the same view to be added again when a popup is still
                // visible. Both failures are ignored because the view may or may not be attached.
                try {
                    // remove current popup window first
                    windowManager.removeView(overlayView);
                } catch (Exception ignored) {
                }
                try {
                    windowManager.addView(overlayView, layoutParams);
                } catch (Exception ignored) {
                }
            } else if (stateNotificationType == 1 && !TextUtils.isEmpty(text)) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }

            // fire hide runnable with 2 secs delay. Cancel any other HideRunnable.
            handler.removeCallbacks(hideOverlayRunnable);
            handler.postDelayed(hideOverlayRunnable, 2000);
        }
    }

    //check if playback media is there
    private boolean isMediaActive(int selectedBehavior) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (selectedBehavior == 3 || selectedBehavior == 4) {
            return hasMediaSession();
        }

        return am != null && am.isMusicActive();
    }

    /**
     * Plays a sound when squeezed
     */
    private void playSqueezeSound(String source) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        // A double press pauses the short player before starting it again. The players are the
        // ones created in loadSqueezeSounds.
        if (source.equals("doublepress")) {
            shortSqueezeSound.pause();
        }
        MediaPlayer currentSound = (source.equals("longpress")) ? longSqueezeSound : shortSqueezeSound;
        currentSound.start();
    }

    /**
     * Returns true when some session's app also has a posted notification and its playback state
     * is playing or paused. Querying sessions is done through the NotificationListener component,
     * and any exception is logged and treated as false.
     */
    private boolean hasMediaSession() {
        Log.d(TAG, "hasMediaSession");
        try {
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(context, NotificationListener.class));
            for (MediaController mediaController : controllers) {
                String packageName = mediaController.getPackageName();
                Log.d(TAG, "packageName: " + packageName);
                StatusBarNotification notification = null;

                // A session only counts if its app also has a posted notification. A session
                // without one is skipped and the remaining sessions are checked.
                StatusBarNotification[] notifications = NotificationListener.getNotifications();
                // Without a notification list from the listener, the whole check answers false at
                // once instead of trying the other sessions.
                if (notifications == null) {
                    Log.d(TAG, "notifs == null");
                    return false;
                }
                for (StatusBarNotification statusBarNotification : notifications) {
                    if (statusBarNotification.getPackageName().equals(packageName)) {
                        notification = statusBarNotification;
                        break;
                    }
                }
                if (notification == null) {
                    Log.d(TAG, "notifs == null");
                    continue;
                }
                PlaybackState state = mediaController.getPlaybackState();
                if (state != null && (state.getState() == PlaybackState.STATE_PLAYING || state.getState() == PlaybackState.STATE_PAUSED)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hasMediaSession: " + e.getMessage());
        }
        Log.d(TAG, "return false");
        return false;
    }

    /**
     * Codes are the values stored in preferences, so changing a number changes what existing
     * settings trigger. Code 0 is explicitly null. Codes 2 and 29 each get their own
     * RotationAction instance. Codes 200 and above group the volume actions.
     */
    private void registerActions() {
        actions.put(0, null);
        actions.put(1, new PowerKeyAction());
        actions.put(2, new RotationAction());
        actions.put(3, new BrightnessCycleAction());
        actions.put(4, new CameraAction());
        actions.put(5, new RingerToggleAction());
        actions.put(6, new BluetoothToggleAction());
        actions.put(7, new WifiToggleAction());
        actions.put(8, new MediaPlayPauseAction());
        actions.put(9, new PreviousTrack());
        actions.put(10, new MediaNextAction());
        actions.put(11, new KeepAwakeAction());
        actions.put(12, new GoogleAssistantAction());
        actions.put(13, new PhoneServiceCall());
        actions.put(14, new OpenRecentApps());
        actions.put(15, new BackKeyAction());
        actions.put(16, new SidebarAction());
        actions.put(17, new SplitScreenAction());
        actions.put(18, new ImmersiveModeToggle());
        actions.put(19, new MasterSyncToggleAction());
        actions.put(20, new SyncAllAccountsAction());
        actions.put(21, new ShortcutAction());
        actions.put(100, new NfcToggle());
        actions.put(101, new GpsAction());
        actions.put(102, new PowerSaverToggle());
        actions.put(22, new PreviousApp());
        actions.put(23, new FlashlightToggle());
        actions.put(104, new SelfieAction());
        actions.put(25, new LaunchAppAction());
        actions.put(26, new OpenNotifications());
        actions.put(103, new LockScreenAction());
        actions.put(27, new ScreenshotAction());
        actions.put(105, new EndCallAction());
        actions.put(106, new GoogleDuoCallAction());
        actions.put(28, new HtcAlexaAction());
        actions.put(200, new MusicVolumeAction());
        actions.put(201, new VolumeStepUpAction());
        actions.put(202, new VolumeBigUpAction());
        actions.put(300, new VolumeDownStep());
        actions.put(301, new VolumeDownSmall());
        actions.put(302, new VolumeDownLarge());
        actions.put(29, new RotationAction());
        actions.put(31, new ScrollDownAction());
        actions.put(30, new ScrollUpAction());
        actions.put(107, new ShellCommandAction());
        actions.put(32, new NotificationListenerAction());
        actions.put(33, new GesturePanelAction());
        actions.put(34, new WifiPanelAction());
        actions.put(35, new OneHandedMode());
        actions.put(108, new ForceStopAppAction());
        actions.put(36, new MicMuteToggleAction());
        actions.put(37, new CallVolumeMuteAction());
        actions.put(38, new TaskerQueryAction());
        actions.put(39, new NightDisplayToggle());
        actions.put(40, new ColorInversionToggle());
        actions.put(41, new HotspotToggleAction());
        actions.put(42, new DozeAlwaysOnAction());
        actions.put(109, new ScreenOffAction());
        actions.put(43, new DoNotDisturbToggle());
        actions.put(44, new NotificationPanelToggle());
        actions.put(45, new HtcQuickLauncherAction());
    }

    /**
     * The view and layout are built once and reused by every performAction call. Nothing is added
     * to the window until a status is shown.
     */
    private void initOverlay() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = layoutInflater.inflate(R.layout.popup_window, null);

        // Newer releases (API 26, above N_MR1) require TYPE_APPLICATION_OVERLAY for app overlays,
        // and older ones use TYPE_SYSTEM_OVERLAY.
        int windowType = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        // The arguments are width 800 and height 480 pixels, then x and y offsets of 10 measured
        // from the centered gravity set below.
        layoutParams = new WindowManager.LayoutParams(
                800,
                480,
                10,
                10,
                // don't take key focus, let touches outside the popup reach the windows behind
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                , PixelFormat.TRANSLUCENT);

        // Gravity.CENTER makes the x and y offsets relative to the screen center.
        layoutParams.gravity = Gravity.CENTER;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * inits the squeeze sounds from preferences
     */
    private void loadSqueezeSounds() {
        boolean shortEnabled = preferences.getBoolean("short_squeeze_sound", false);
        if (shortEnabled) {
            shortSqueezeSound = new MediaPlayer();

            try {

                // The clip is read from the app's private files directory. If it is missing, the
                // failure is logged and the player stays allocated but unprepared.
                shortSqueezeSound.setDataSource(
                        context.getFilesDir().getAbsolutePath() +
                                "/squeeze_sound_short.mp3"
                );
                shortSqueezeSound.prepare();
            } catch (Exception e) {
                Log.e(TAG, "setSqueezeSounds: " + e.getMessage());
            }
        }

        // Mirrors the short-sound setup with the long clip. An IllegalArgumentException gets a
        // stack trace, and other failures are logged.
        boolean longEnabled = preferences.getBoolean("long_squeeze_sound", false);
        if (longEnabled) {
            longSqueezeSound = new MediaPlayer();

            try {
                longSqueezeSound.setDataSource(
                        context.getFilesDir().getAbsolutePath() +
                                "/squeeze_sound_long.mp3"
                );
                longSqueezeSound.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "setSqueezeSounds: " + e.getMessage());
            }
        }
    }

    /**
     * Passed to every action. FLAT and LANDSCAPE are chosen only in handleSqueeze when the
     * matching preference resolves to a nonzero action, and gestures always use PORTRAIT.
     */
    public enum Orientation {
        PORTRAIT, FLAT, LANDSCAPE
    }
}
