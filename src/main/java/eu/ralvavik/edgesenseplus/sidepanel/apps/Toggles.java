/*
 * Shows quick-setting toggles and keeps their state current while visible. loadItems tears down
 * the previous set, creates a Toggle for each enabled name in the static registry, and attaches
 * each to its own item view. While shown, one ContentObserver watches all observed URIs and one
 * BroadcastReceiver listens for all broadcast actions, each routing changes back to the toggles
 * concerned. onHide and resetPanel unregister both; onShow registers them again and refreshes
 * every toggle.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.BluetoothToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.AutoSyncToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.BrightnessToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.FlashlightToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.GpsToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.NfcToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.RotationToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.ScreenOnToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.SilentModeToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.Toggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.VibrationToggle;
import eu.ralvavik.edgesenseplus.sidepanel.toggles.WifiToggle;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Toggles extends AppPanel implements Toggle.ToggleListener {

    /**
     * Registry from setting name to Toggle class. It is static, so every panel shares it, and each
     * constructor call rebuilds it.
     */
    public static HashMap<String, Class<? extends Toggle>> toggleClasses;

    /**
     * Live instances keyed by name, at most one per name.
     */
    private final HashMap<String, Toggle> toggles = new HashMap<String, Toggle>();
    /**
     * Names in the order the settings list them, which is also the order items are added to the
     * grid.
     */
    private final ArrayList<String> toggleOrder = new ArrayList<String>();

    /**
     * Bound to the looper of the thread that builds the view; observer callbacks are delivered
     * there.
     */
    private Handler handler = new Handler();
    private ToggleObserver observer = null;
    private ToggleReceiver receiver = null;

    /**
     * Returns false for a name not in the registry, or for a class that fails to instantiate
     * through its no-argument constructor. Returns true without a new instance when the name is
     * already live.
     */
    private boolean enableToggle(String toggleName) {
        Class<? extends Toggle> toggleClass = toggleClasses.get(toggleName);

        if (toggleClass == null) return false;
        if (toggles.containsKey(toggleName)) return true;

        try {
            toggles.put(toggleName, toggleClass.newInstance());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private List<Uri> getAllObservedUris() {
        List<Uri> uris = new ArrayList<Uri>();

        // Duplicates are dropped so each URI is registered only once with the shared observer.
        for (Toggle toggle : toggles.values())
            for (Uri uri : toggle.getObservedUris())
                if (!uris.contains(uri)) uris.add(uri);

        return uris;
    }

    /**
     * Only the actions of each toggle's filter are copied; the merged filter carries no categories
     * or data specs.
     */
    private IntentFilter getMergedBroadcastIntentFilter() {
        IntentFilter mergedFilter = new IntentFilter();

        for (Toggle toggle : toggles.values()) {
            IntentFilter filter = toggle.getBroadcastIntentFilter();

            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);

                if (!mergedFilter.hasAction(action))
                    mergedFilter.addAction(action);
            }
        }

        return mergedFilter;
    }

    private void releaseToggles() {
        // attach with nulls detaches each toggle from its view and listener before the instances
        // are dropped.
        for (Toggle toggle : toggles.values())
            toggle.attach(null, null);

        toggles.clear();
        toggleOrder.clear();
    }

    public Toggles(Context context, AttributeSet attrs) {

        /* initialize */
        super(context, attrs);
        setsPossibleButtons(context);
    }

    /**
     * GPS and NFC are offered only when Helper.isRootEnabled is true at the moment a panel is
     * constructed.
     */
    public static void setsPossibleButtons(Context context) {
        toggleClasses = new HashMap<String, Class<? extends Toggle>>();
        toggleClasses.put("ScreenOn", ScreenOnToggle.class);
        toggleClasses.put("Brightness", BrightnessToggle.class);
        toggleClasses.put("Flashlight", FlashlightToggle.class);
        toggleClasses.put("Rotation", RotationToggle.class);
        toggleClasses.put("Wifi", WifiToggle.class);
        toggleClasses.put("AutoSync", AutoSyncToggle.class);
        toggleClasses.put("Bluetooth", BluetoothToggle.class);
        toggleClasses.put("SilentMode", SilentModeToggle.class);
        toggleClasses.put("VibrationMode", VibrationToggle.class);

        if (Helper.isRootEnabled(context)) {
            toggleClasses.put("GPS", GpsToggle.class);
            toggleClasses.put("NFC", NfcToggle.class);
        }
    }

    @Override
    public void onRequestClose() {
        closePanel();
    }

    @Override
    public void loadItems() {
        // Clears views, unregisters listeners and drops old instances before the new set is built.
        resetPanel();

        for (String button : getSetup().getEnabledToggles()) {
            // A name listed twice is added to toggleOrder twice. Two item views are then built for
            // the one shared Toggle, and attach is called with each.
            if (enableToggle(button)) {
                toggleOrder.add(button);
            }
        }

        for (String button : toggleOrder) {
            Toggle toggle = toggles.get(button);

            if (toggle != null) {
                View item = getItemView();

                final ImageButton appIcon = item.findViewById(R.id.appicon);
                ViewGroup.LayoutParams iconParams = appIcon.getLayoutParams();

                // icon_size is a percentage of the base height.
                iconParams.height = iconParams.height * Helper.getSharedPreferences(getContext()).getInt("icon_size", 150) / 100;
                iconParams.width = iconParams.height;

                appIcon.setLayoutParams(iconParams);

                // Toggles are placed by the GridLayout itself, so addItem is called without custom
                // calculations.
                toggle.attach(item, this);
                addItem(item, false);
            }
        }
    }

    @Override
    public void onShow() {
        if (getVisibility() == View.VISIBLE) {
            if (observer == null) observer = new ToggleObserver(handler);
            if (receiver == null) receiver = new ToggleReceiver();

            // Listeners are registered only while visible. refreshToggles then picks up anything
            // that changed while they were off.
            receiver.register();
            observer.register();

            refreshToggles();
        }
    }

    @Override
    public void onHide() {
        if (observer != null) observer.unregister();
        if (receiver != null) receiver.unregister();
    }

    @Override
    public boolean isFixedCount() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.toggles;
    }

    @Override
    public ViewType getType() {
        return ViewType.TOGGLES;
    }

    public void resetPanel() {
        removeAllViews();

        if (observer != null) observer.unregister();
        if (receiver != null) receiver.unregister();

        releaseToggles();
    }

    public void refreshToggles() {
        for (Toggle toggle : toggles.values()) {
            toggle.refreshState();
        }
    }

    private class ToggleObserver extends ContentObserver {

        public ToggleObserver(Handler handler) {
            super(handler);
        }

        public void register() {
            // Each registration runs on a new thread. getAllObservedUris reads the toggles as they
            // are when that thread runs.
            new Thread(new Runnable() {
                public void run() {
                    ContentResolver cr = getContext().getContentResolver();
                    for (Uri uri : getAllObservedUris())
                        cr.registerContentObserver(uri, false, ToggleObserver.this);
                }
            }).start();
        }

        public void unregister() {
            new Thread(new Runnable() {
                public void run() {
                    getContext().getContentResolver().unregisterContentObserver(ToggleObserver.this);
                }
            }).start();
        }

        /**
         * The one-argument callback forwards with a null URI.
         */
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            for (Toggle toggle : toggles.values()) {
                List<Uri> uris = toggle.getObservedUris();

                // without a uri every toggle that observes anything is notified
                if (uri != null ? uris.contains(uri) : uris.size() > 0)
                    toggle.onObservedUriChanged();
            }
        }
    }

    private class ToggleReceiver extends BroadcastReceiver {
        public void register() {
            new Thread(new Runnable() {
                public void run() {
                    getContext().registerReceiver(ToggleReceiver.this, getMergedBroadcastIntentFilter());
                }
            }).start();
        }

        public void unregister() {
            new Thread(new Runnable() {
                public void run() {
                    // Unregistering a receiver that is not registered throws. That case, such as a
                    // second hide, is swallowed here.
                    try {
                        getContext().unregisterReceiver(ToggleReceiver.this);
                    } catch (Exception e) { }
                }
            }).start();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each toggle gets only the intents whose action its own filter lists.
            for (Toggle toggle : toggles.values()) {
                IntentFilter filter = toggle.getBroadcastIntentFilter();
                if (filter.hasAction(intent.getAction())) {
                    toggle.onReceive(context, intent);
                }
            }
        }
    }

}
