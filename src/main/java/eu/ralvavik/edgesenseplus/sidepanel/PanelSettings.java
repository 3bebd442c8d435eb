/*
 * Loads the side panel settings from shared preferences into fields once, in the constructor.
 * Getters return those cached fields. Each setter writes its preference with apply() and then
 * updates the matching field. Because values are read only at construction, an instance does not
 * see changes made later through another instance; AppPickerList, for example, creates separate
 * ones for loading and saving. Toggles, normal apps and shortcuts are stored as strings and
 * decoded into lists, with defaults or an empty list when nothing is stored.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.apps.ViewType;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerializer;
import eu.ralvavik.edgesenseplus.sidepanel.widget.ShortcutItemSerialized;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.io.IOException;
import java.util.ArrayList;

public class PanelSettings {

    private SharedPreferences prefs = null;

    /**
     * The constructor overwrites every one of these initial values, so they never reach callers.
     * For example, iconSize becomes 150 and recentsCount becomes 10 when nothing is stored.
     */
    private boolean recentEnabled = false;
    private boolean appsEnabled = true;
    private boolean togglesEnabled = false;
    private boolean shortcutsEnabled = false;

    private int position = -1;

    private int backgroundColor = 0;
    private int textColor = 0;
    private int dividerColor = 0;

    private int iconSize = 100;
    private int recentsCount = 100;
    private int appsRowCount = 1;
    private int shortcutRowCount = 1;
    private int recentsRowCount = 1;

    private String defaultType = null;

    /**
     * getEnabledToggles and getAllToggles return these same list objects. setToggles clears and
     * refills them in place, so references already handed out see the update.
     */
    private ArrayList<String> enabledToggles = new ArrayList<String>();
    private ArrayList<String> allToggles = new ArrayList<String>();
    private ArrayList<AppItemSerialized> normalApps;
    private ArrayList<ShortcutItemSerialized> shortcuts = new ArrayList<ShortcutItemSerialized>();

    public PanelSettings(Context context) {
        super();
        prefs = Helper.getSharedPreferences(context);

        // Position is stored as a string and parsed, and setPosition writes it the same way. A
        // non-numeric stored value makes parseInt throw here.
        position = Integer.parseInt(prefs.getString("position", String.valueOf(0)));
        iconSize = prefs.getInt("icon_size", 150);

        // Always the NORMALAPPS view type, whatever the stored preferences say.
        defaultType = ViewType.NORMALAPPS.name();

        recentEnabled = prefs.getBoolean("enablerecent", false);
        appsEnabled = prefs.getBoolean("enableapps", true);
        togglesEnabled = prefs.getBoolean("enabletoggles", false);
        shortcutsEnabled = prefs.getBoolean("enableshortcuts", false);

        backgroundColor = prefs.getInt("bgcolor", context.getColor(R.color.sidebar_default_color));
        textColor = prefs.getInt("textcolor", Color.WHITE);

        dividerColor = prefs.getInt("divcolor", 0xff000000);
        prefs.getInt("quicksettings_color", 0xffffffff);

        recentsCount = prefs.getInt("recents_count", 10);
        recentsRowCount = prefs.getInt("recents_row_count", 1);
        appsRowCount = prefs.getInt("apps_row_count", 1);
        shortcutRowCount = prefs.getInt("shortcut_row_count", 1);
        setToggles(prefs.getString("toggles", defaultToggles()),
                prefs.getString("toggles_all", defaultToggles()), false);

        // None of these load calls persists, so constructing the object never writes preferences.
        loadNormalApps(prefs.getString("normalapps", null), false);

        loadShortcuts(prefs.getString("shortcuts", null), false);
    }

    /**
     * A fixed list of package and activity pairs, used when no saved apps exist or they fail to
     * decode. Entries that are not installed are left out by AppPickerList.loadApps, which checks
     * each package.
     */
    public static ArrayList<AppItemSerialized> defaultApps() {
        ArrayList<AppItemSerialized> res = new ArrayList<AppItemSerialized>();
        res.add(new AppItemSerialized("com.android.chrome", "com.google.android.apps.chrome.Main"));
        res.add(new AppItemSerialized("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity"));
        res.add(new AppItemSerialized("com.google.android.talk", "com.google.android.talk.SigningInActivity"));
        res.add(new AppItemSerialized("com.htc.android.mail", "com.htc.android.mail.MultipleActivitiesMain"));
        res.add(new AppItemSerialized("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
        res.add(new AppItemSerialized("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        res.add(new AppItemSerialized("com.google.android.youtube", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        return res;
    }

    /**
     * Pipe-separated names that setToggles splits into a list.
     */
    public static String defaultToggles() {
        return "ScreenOn|Brightness|Flashlight|Rotation|Wifi|AutoSync|Bluetooth|SilentMode|VibrationMode";
    }

    public ArrayList<String> getAllToggles() {
        return allToggles;
    }

    public void setAppsRowCount(int rowCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("apps_row_count", rowCount);
        editor.apply();
        appsRowCount = rowCount;
    }

    /**
     * Null arguments fall back to the defaults. When persistent is true, the raw strings are
     * stored before parsing. The split uses an escaped pipe because split takes a regular
     * expression, and trim only strips the ends of the whole string. Example: "Wifi|Bluetooth"
     * gives two entries, while an empty string gives one empty entry.
     */
    public void setToggles(String enabled, String all, boolean persistent) {

        if (enabled == null) {
            enabled = defaultToggles();
        }

        if (all == null) {
            all = defaultToggles();
        }

        if (persistent) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("toggles", enabled);
            editor.putString("toggles_all", all);
            editor.apply();
        }

        allToggles.clear();
        for (String toggle : all.trim().split("\\|")) {
            allToggles.add(toggle);
        }
        enabledToggles.clear();
        for (String toggle : enabled.trim().split("\\|")) {
            enabledToggles.add(toggle);
        }
    }

    /**
     * Any key is written to preferences, but only the four panel flags update the cached fields.
     * Other keys change nothing that this object reads.
     */
    public void setFlagByKey(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        if (key.equals("enableapps")) {
            appsEnabled = value;
        } else if (key.equals("enablerecent")) {
            recentEnabled = value;
        } else if (key.equals("enabletoggles")) {
            togglesEnabled = value;
        } else if (key.equals("enableshortcuts")) {
            shortcutsEnabled = value;
        }
    }

    /**
     * A view type outside these four cases reads as enabled.
     */
    public boolean isViewTypeEnabled(ViewType viewType) {
        switch (viewType) {
            case NORMALAPPS:
                return appsEnabled;
            case RECENTAPPS:
                return recentEnabled;
            case SHORTCUTS:
                return shortcutsEnabled;
            case TOGGLES:
                return togglesEnabled;
        }
        return true;
    }

    public ArrayList<AppItemSerialized> getNormalApps() {
        return normalApps;
    }

    public void setBackgroundColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bgcolor", color);
        editor.apply();
        backgroundColor = color;
    }

    /**
     * A null or empty string loads the default apps and writes nothing. A successful decode
     * replaces the list and, if persistent is true, stores the string. A decode error is logged
     * and also falls back to the defaults without writing, so the stored string stays as it was.
     */
    public void loadNormalApps(String apps, boolean persistent) {

        if (apps == null || TextUtils.isEmpty(apps)) {
            normalApps = defaultApps();
        } else {
            try {
                normalApps = (ArrayList<AppItemSerialized>) AppItemSerializer.deserialize(apps);
                if (persistent) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("normalapps", apps);
                    editor.apply();
                }
            } catch (IOException e) {
                Log.e("Edge Sense Plus", e.toString());
                normalApps = defaultApps();
            }
        }

    }

    public int getAppsRowCount() {
        return appsRowCount;
    }

    public void setDividerColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("divcolor", color);
        editor.apply();
        dividerColor = color;
    }

    /**
     * Empty input or a decode error clears the current list in place, while a successful decode
     * assigns a new list object. A list obtained earlier from getShortcuts therefore sees only the
     * clearing case. Only successful decodes are persisted.
     */
    public void loadShortcuts(String shortcutsString, boolean persistent) {
        if (shortcutsString == null || TextUtils.isEmpty(shortcutsString)) {
            shortcuts.clear();
        } else {
            try {
                shortcuts = (ArrayList<ShortcutItemSerialized>) AppItemSerializer.deserialize(shortcutsString);
                if (persistent) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("shortcuts", shortcutsString);
                    editor.apply();
                }
            } catch (IOException e) {
                shortcuts.clear();
            }
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setPosition(int position) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("position", String.valueOf(position));
        editor.apply();
        this.position = position;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    /**
     * Only persisted; no field here caches this color.
     */
    public void setQuickSettingsColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("quicksettings_color", color);
        editor.apply();
    }

    /**
     * Counts the enabled panels, from 0 to 4. hasAnyEnabled is true exactly when this count is
     * above 0.
     */
    public int getEnabledPanelCount() {
        int res = 0;
        if (appsEnabled) {
            res++;
        }
        if (recentEnabled) {
            res++;
        }
        if (togglesEnabled) {
            res++;
        }
        if (shortcutsEnabled) {
            res++;
        }
        return res;
    }

    public void setRecentsCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("recents_count", count);
        editor.apply();
        recentsCount = count;
    }

    public int getPosition() {
        return position;
    }

    public void setRecentsRowCount(int rowCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("recents_row_count", rowCount);
        editor.apply();
        recentsRowCount = rowCount;
    }

    public int getRecentsCount() {
        return recentsCount;
    }

    public void setShortcutRowCount(int rowCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shortcut_row_count", rowCount);
        editor.apply();
        shortcutRowCount = rowCount;
    }

    public int getRecentsRowCount() {
        return recentsRowCount;
    }

    public void setIconSize(int iconSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("icon_size", iconSize);
        editor.apply();
        this.iconSize = iconSize;
    }

    public int getShortcutRowCount() {
        return shortcutRowCount;
    }

    public void setTextColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("textcolor", color);
        editor.apply();
        textColor = color;
    }

    public ArrayList<ShortcutItemSerialized> getShortcuts() {
        return shortcuts;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public ArrayList<String> getEnabledToggles() {
        return enabledToggles;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public boolean hasAnyEnabled() {
        return appsEnabled || recentEnabled || togglesEnabled || shortcutsEnabled;
    }


}
