/*
 * Shows the sidebar settings screen loaded from an XML preference resource and keeps it in step
 * with the stored sidebar configuration. initPreferences copies values from PanelSettings and
 * shared preferences into the widgets and attaches this fragment as listener; onPreferenceChange
 * writes user edits back. onPreferenceClick either starts a picker activity or opens a slider or
 * checklist dialog whose OK button saves the result. The slider dialogs and onPreferenceChange
 * stop the sidebar service after saving; initPreferences also stops it on every create and resume.
 * onCreate must fill the premium key list and shared preferences and load the XML before
 * initPreferences runs.
 */
package eu.ralvavik.edgesenseplus.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.preferences.AdvancedSwitchPreference;
import eu.ralvavik.edgesenseplus.preferences.ListPreferenceWithAutoSummary;
import eu.ralvavik.edgesenseplus.preferences.colorpicker.ColorPickerPreference;
import eu.ralvavik.edgesenseplus.sidepanel.AppPickerList;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.ShortcutPickerList;
import eu.ralvavik.edgesenseplus.sidepanel.apps.ViewType;
import eu.ralvavik.edgesenseplus.sidepanel.iconPackPicker;
import eu.ralvavik.edgesenseplus.sidepanel.quickSettings;
import eu.ralvavik.edgesenseplus.sidepanel.sidebar;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.widgets.discreteslider.DiscreteSlider;

import java.util.ArrayList;

/**
 * Fragment for the sidebar personalization
 */
public class SidebarSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Used both as the preference key and as the shared-preferences key; the value is stored as an
     * int, 1 for on and 0 for off, not as a boolean.
     */
    public static String infiniteSidebarKey = "infinite_sidebar";
    /**
     * Created in onCreate after the XML is loaded and before initPreferences, which reads
     * positions, flags and sizes from it.
     */
    PanelSettings sidebarManager;
    /**
     * Keys greyed out for non-premium users; each one must exist in the loaded XML, because
     * disablePremiumPreferences uses findPreference's result without a null check.
     */
    ArrayList<String> premiumPreferenceKeys;
    /**
     * Holds the infinite-sidebar flag and the brightness and screen-timeout state strings, which
     * are kept apart from PanelSettings.
     */
    SharedPreferences sharedPreferences;

    /**
     * Pushes the stored sidebar values into the preference widgets and attaches the listeners. It
     * runs from onCreate() and again from onResume(), so it must stay repeatable: each call only
     * sets values and listeners and adds nothing that would pile up.
     */
    private void initPreferences() {
        // enable/disable different views
        setPreferenceChecked("enableapps",
                sidebarManager.isViewTypeEnabled(ViewType.NORMALAPPS));
        setPreferenceChecked("enabletoggles",
                sidebarManager.isViewTypeEnabled(ViewType.TOGGLES));
        setPreferenceChecked("enablerecent",
                sidebarManager.isViewTypeEnabled(ViewType.RECENTAPPS));
        setPreferenceChecked("enableshortcuts",
                sidebarManager.isViewTypeEnabled(ViewType.SHORTCUTS));

        // pickers
        findPreference("enableapps").setOnPreferenceClickListener(this);
        // A click on these opens a picker activity in onPreferenceClick, while the on/off toggle
        // goes through the change listener that setPreferenceChecked attaches.
        findPreference("enabletoggles").setOnPreferenceClickListener(this);
        findPreference("enableshortcuts").setOnPreferenceClickListener(this);

        // icon pack and dialogs
        findPreference("icon_pack").setOnPreferenceClickListener(this);
        findPreference("sizes").setOnPreferenceClickListener(this);
        findPreference("recent_count").setOnPreferenceClickListener(this);
        findPreference("row_count").setOnPreferenceClickListener(this);
        findPreference("brightness_states").setOnPreferenceClickListener(this);
        findPreference("screen_on_states").setOnPreferenceClickListener(this);

        // infinite sidebar
        SwitchPreference infinitePref = (SwitchPreference) findPreference(infiniteSidebarKey);
        // Only a stored 1 turns the switch on; a missing key falls back to 0 and so shows off.
        infinitePref.setChecked(sharedPreferences.getInt(infiniteSidebarKey, 0) == 1);
        infinitePref.setOnPreferenceChangeListener(this);

        // position
        ListPreferenceWithAutoSummary prefList = (ListPreferenceWithAutoSummary) findPreference("position");
        prefList.showZeroSummary = true;
        prefList.setOnPreferenceChangeListener(this);
        // ListPreference values are strings, so the int position is stored as text here, and
        // onPreferenceChange parses it back with Integer.parseInt.
        prefList.setValue(String.valueOf(sidebarManager.getPosition()));

        // colors
        final ColorPickerPreference bgPicker = ((ColorPickerPreference) findPreference("bgcolor"));
        // Each color picker reports its new color through onPreferenceChange, which parses the
        // value's text form as an int.
        bgPicker.setOnPreferenceChangeListener(this);
        final ColorPickerPreference textPicker = ((ColorPickerPreference) findPreference("textcolor"));
        textPicker.setOnPreferenceChangeListener(this);
        final ColorPickerPreference dividerPicker = ((ColorPickerPreference) findPreference("divcolor"));
        dividerPicker.setOnPreferenceChangeListener(this);
        ColorPickerPreference quickSettingsPicker = (ColorPickerPreference) findPreference("quicksettings_color");
        quickSettingsPicker.setOnPreferenceChangeListener(this);

        // disable premium preferences for non premium users
        disablePremiumPreferences();
        // stop the sidebar service
        stopSidebarService();
    }

    /**
     * Premium users return at once. For everyone else, each listed key is disabled and given the
     * premium layout. Repeated runs from onResume only set the same state again.
     */
    private void disablePremiumPreferences() {
        if (Helper.isPremiumUser(getActivity())) return;
        for (String key : premiumPreferenceKeys) {
            Preference preference = findPreference(key);
            preference.setEnabled(false);
            preference.setLayoutResource(R.layout.premiumpreference_layout);
        }
    }

    /**
     * A key absent from the XML is skipped silently. AdvancedSwitchPreference is tested before
     * SwitchPreference, so it still gets the click listener even if it is a subtype of it.
     */
    private void setPreferenceChecked(final String prefName, boolean isChecked) {
        Preference pref = findPreference(prefName);
        if (pref == null) return;
        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked(isChecked);
        } else if (pref instanceof AdvancedSwitchPreference) {
            ((AdvancedSwitchPreference) pref).setChecked(isChecked);
            pref.setOnPreferenceClickListener(this);
        } else if (pref instanceof SwitchPreference) {
            ((SwitchPreference) pref).setChecked(isChecked);
        }
        // Every preference that is found gets the change listener, whatever its type, so toggles
        // reach onPreferenceChange.
        pref.setOnPreferenceChangeListener(this);
    }

    /**
     * The service is named by its class through an explicit Intent; the call is made after each
     * saved change as well as during initialization.
     */
    private void stopSidebarService() {
        getActivity().stopService(new Intent(getActivity(), sidebar.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads all stored values whenever the fragment comes back to the foreground, for
        // example after a picker activity started from onPreferenceClick closes.
        initPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled before initPreferences runs, since disablePremiumPreferences iterates this list.
        premiumPreferenceKeys = new ArrayList<String>();
        premiumPreferenceKeys.add("icon_pack");
        premiumPreferenceKeys.add("enablerecent");
        premiumPreferenceKeys.add("row_count");
        premiumPreferenceKeys.add("enabletoggles");

        // Must be set before initPreferences, which reads the infinite-sidebar flag from it.
        sharedPreferences = Helper.getSharedPreferences(getActivity());

        setHasOptionsMenu(true);
        // Loads the preference tree that every later findPreference call depends on.
        addPreferencesFromResource(R.xml.sidebar_preferences);
        sidebarManager = new PanelSettings(getActivity());

        // init preferences
        initPreferences();
    }

    /**
     * Dispatches on the key and converts newValue through its text form. For example, a position
     * of "2" becomes setPosition(2), and a toggle's "true" becomes a true flag. Returning true
     * lets the widget keep the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String prefName = preference.getKey();

        if (prefName.equals("position")) {
            sidebarManager.setPosition(Integer.parseInt(newValue.toString()));
        } else if (prefName.equals("enableapps") || prefName.equals("enablerecent")
                || prefName.equals("enabletoggles") || prefName.equals("enableshortcuts")) {
            // PanelSettings receives the raw key name, so these four keys must match what
            // setFlagByKey expects.
            sidebarManager.setFlagByKey(prefName, newValue.toString().equals("true"));
        } else if (prefName.equals("bgcolor")) {
            sidebarManager.setBackgroundColor(Integer.parseInt(newValue.toString()));
        } else if (prefName.equals("textcolor")) {
            sidebarManager.setTextColor(Integer.parseInt(newValue.toString()));
        } else if (prefName.equals("divcolor")) {
            sidebarManager.setDividerColor(Integer.parseInt(newValue.toString()));
        } else if (prefName.equals("quicksettings_color")) {
            sidebarManager.setQuickSettingsColor(Integer.parseInt(newValue.toString()));
        } else if (prefName.equals(infiniteSidebarKey)) {
            // Written as 1/0 to match the int read in initPreferences.
            sharedPreferences.edit().putInt(infiniteSidebarKey, newValue.toString().equals("true") ? 1 : 0).apply();
        }

        // Runs for every key, including keys that matched no branch above.
        stopSidebarService();
        return true;
    }

    /**
     * The four picker branches only pick an Intent and fall through to the launch at the end of
     * the method. Dialog branches return early, and unknown keys return true with no action.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String prefName = preference.getKey();
        Intent intent;
        if (prefName.equals("enableapps")) {
            intent = new Intent(getActivity(), AppPickerList.class);
        } else if (prefName.equals("enabletoggles")) {
            intent = new Intent(getActivity(), quickSettings.class);
        } else if (prefName.equals("enableshortcuts")) {
            intent = new Intent(getActivity(), ShortcutPickerList.class);
        } else if (prefName.equals("icon_pack")) {
            intent = new Intent(getActivity(), iconPackPicker.class);
        } else if (prefName.equals("sizes")) {
            // open dialog to select the size of the icons in the sidebar
            LayoutInflater layoutInflaterManager = getActivity().getLayoutInflater();

            // Inflated without a parent because the AlertDialog takes the view through setView.
            View view = layoutInflaterManager.inflate(R.layout.icon_size, null);
            final DiscreteSlider sizeSlider = view.findViewById(R.id.icon_size);
            // The slider starts at the stored size, so pressing OK unchanged saves the same value.
            sizeSlider.setProgress(sidebarManager.getIconSize());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(view);
            // Non-cancelable with only a positive button, so the dialog closes only through OK,
            // which always saves.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getActivity().getString(R.string.icon_size));

            dialogBuilder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The slider's progress is saved as is, with no scaling between slider
                            // steps and icon size.
                            int iconSize = sizeSlider.getProgress();
                            sidebarManager.setIconSize(iconSize);

                            stopSidebarService();
                        }
                    });
            dialogBuilder.show();
            return true;
        } else if (prefName.equals("recent_count")) {
            // open dialog to select how many recent apps to show
            LayoutInflater layoutInflaterManager = getActivity().getLayoutInflater();

            View view = layoutInflaterManager.inflate(R.layout.recents_count, null);
            final DiscreteSlider recentCountSlider = view.findViewById(R.id.recent_count);
            // Starts from the stored count, and the count is saved only when OK is pressed.
            recentCountSlider.setProgress(sidebarManager.getRecentsCount());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getActivity().getString(R.string.recent_count));

            dialogBuilder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int recentsCount = recentCountSlider.getProgress();
                            sidebarManager.setRecentsCount(recentsCount);

                            stopSidebarService();
                        }
                    });
            dialogBuilder.show();
            return true;
        } else if (prefName.equals("row_count")) {
            // open dialog to select the row counts of apps, shortcuts and recents
            LayoutInflater layoutInflaterManager = getActivity().getLayoutInflater();

            View view = layoutInflaterManager.inflate(R.layout.row_counts, null);
            final DiscreteSlider appsSlider = view.findViewById(R.id.apps);
            // The three sliders are preloaded independently, and all three values are saved
            // together when OK is pressed.
            appsSlider.setProgress(sidebarManager.getAppsRowCount());
            final DiscreteSlider shortcutsSlider = view.findViewById(R.id.shortcuts);
            shortcutsSlider.setProgress(sidebarManager.getShortcutRowCount());
            final DiscreteSlider recentsSlider = view.findViewById(R.id.recents);
            recentsSlider.setProgress(sidebarManager.getRecentsRowCount());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getActivity().getString(R.string.row_counts));

            dialogBuilder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // app row count
                            int appRowCount = appsSlider.getProgress();
                            // Each row count is read from its own slider and saved through its
                            // matching setter.
                            sidebarManager.setAppsRowCount(appRowCount);

                            // shortcut row count
                            int shortcutRowCount = shortcutsSlider.getProgress();
                            sidebarManager.setShortcutRowCount(shortcutRowCount);

                            // recents row count
                            int recentsRowCount = recentsSlider.getProgress();
                            sidebarManager.setRecentsRowCount(recentsRowCount);

                            // Stopped once, after all three counts have been stored.
                            stopSidebarService();
                        }
                    });
            dialogBuilder.show();

            return true;
        } else if (prefName.equals("brightness_states")) {

            // Six labels in the same order as the six stored flags; index i of this array labels
            // activeBrightnessStates[i].
            final String[] brightnessNames = new String[]{
                    getString(R.string.auto),
                    getString(R.string.min),
                    getString(R.string.low),
                    getString(R.string.mid),
                    getString(R.string.high),
                    getString(R.string.max)
            };

            // The default turns all six states on. The stored format is comma-separated, and saved
            // strings end with a comma. split drops trailing empty parts, so
            // "true,false,true,true,true,true," still gives six elements.
            String storedBrightnessStates = sharedPreferences.getString("brightness_states", "true,true,true,true,true,true");
            String[] stateLiterals = storedBrightnessStates.split(",");
            // Fixed at six entries, so the stored string must hold at least six parts or the
            // indexing below throws. Boolean.parseBoolean treats any text other than "true" in any
            // case as false.
            final boolean[] activeBrightnessStates = new boolean[6];
            activeBrightnessStates[0] = Boolean.parseBoolean(stateLiterals[0]);
            activeBrightnessStates[1] = Boolean.parseBoolean(stateLiterals[1]);
            activeBrightnessStates[2] = Boolean.parseBoolean(stateLiterals[2]);
            activeBrightnessStates[3] = Boolean.parseBoolean(stateLiterals[3]);
            activeBrightnessStates[4] = Boolean.parseBoolean(stateLiterals[4]);
            activeBrightnessStates[5] = Boolean.parseBoolean(stateLiterals[5]);

            AlertDialog.Builder statesDialog = new AlertDialog.Builder(getActivity())
                    .setMultiChoiceItems(brightnessNames, activeBrightnessStates,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton,
                                                    boolean isChecked) {
                                    // The array is updated first and then checked. If
                                    // Helper.minimumTwoEnabled rejects it, the item is set back to
                                    // checked in both the array and the visible list, so the two
                                    // cannot drift apart.
                                    activeBrightnessStates[whichButton] = isChecked;
                                   if (!Helper.minimumTwoEnabled(activeBrightnessStates)) {
                                        Toast.makeText(getActivity(), R.string.minimum_two_states, Toast.LENGTH_SHORT).show();
                                        activeBrightnessStates[whichButton] = true;
                                        ((AlertDialog) dialog).getListView().setItemChecked(whichButton, true);
                                    }

                                }
                            }
                    )
                    .setCancelable(false)
                    .setTitle(R.string.brightness_states)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds a string such as "true,false,true,true,true,true," with a
                            // trailing comma, which the split above tolerates when the value is
                            // read back.
                            String storeState = "";
                            for (int i = 0; i < activeBrightnessStates.length; i++) {
                                storeState += String.valueOf(activeBrightnessStates[i]) + ",";
                            }
                            // store that string
                            dialog.cancel();
                            // Saved only to shared preferences; unlike the slider dialogs, this
                            // button does not stop the sidebar service.
                            sharedPreferences.edit().putString("brightness_states", storeState).apply();
                        }
                    });

            // The dialog writes straight into activeBrightnessStates, which lives only while the
            // dialog does; a closed dialog leaves stored values as they were until OK is pressed.
            statesDialog.create().show();
            return true;
        } else if (prefName.equals("screen_on_states")) {
            // Seven timeout labels, index-aligned with the seven stored flags read below.
            final String[] timeoutNames = new String[]{
                    "15s","30s","1m","2m","10m","30m","60m"
            };

            // Uses the same comma-separated boolean format as the brightness states, but with
            // seven entries, all on by default.
            String storedTimeoutStates = sharedPreferences.getString("screen_on_states", "true,true,true,true,true,true,true");
            String[] stateLiterals = storedTimeoutStates.split(",");
            // Fixed at seven entries, so the stored string needs at least seven parts or the
            // indexing below throws.
            final boolean[] activeTimeoutStates = new boolean[7];
            activeTimeoutStates[0] = Boolean.parseBoolean(stateLiterals[0]);
            activeTimeoutStates[1] = Boolean.parseBoolean(stateLiterals[1]);
            activeTimeoutStates[2] = Boolean.parseBoolean(stateLiterals[2]);
            activeTimeoutStates[3] = Boolean.parseBoolean(stateLiterals[3]);
            activeTimeoutStates[4] = Boolean.parseBoolean(stateLiterals[4]);
            activeTimeoutStates[5] = Boolean.parseBoolean(stateLiterals[5]);
            activeTimeoutStates[6] = Boolean.parseBoolean(stateLiterals[6]);

            AlertDialog.Builder statesDialog = new AlertDialog.Builder(getActivity())
                    .setMultiChoiceItems(timeoutNames, activeTimeoutStates,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton,
                                                    boolean isChecked) {
                                    // Follows the same rule as the brightness dialog: a toggle
                                    // rejected by Helper.minimumTwoEnabled is undone in both the
                                    // array and the list view.
                                    activeTimeoutStates[whichButton] = isChecked;
                                    if (!Helper.minimumTwoEnabled(activeTimeoutStates)) {
                                        Toast.makeText(getActivity(), R.string.minimum_two_states, Toast.LENGTH_SHORT).show();
                                        activeTimeoutStates[whichButton] = true;
                                        ((AlertDialog) dialog).getListView().setItemChecked(whichButton, true);
                                    }

                                }
                            }
                    )
                    .setCancelable(false)
                    .setTitle(R.string.screen_timeout_states)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds a seven-entry string with a trailing comma, such as
                            // "true,true,false,true,true,true,true,".
                            String storeState = "";
                            for (int i = 0; i < activeTimeoutStates.length; i++) {
                                storeState += String.valueOf(activeTimeoutStates[i]) + ",";
                            }
                            // store that string
                            dialog.cancel();
                            // As with brightness, only the string is saved and the service is left
                            // running.
                            sharedPreferences.edit().putString("screen_on_states", storeState).apply();
                        }
                    });

            statesDialog.create().show();
            return true;
        } else {
            return true;
        }

        // Reached only by the four picker branches, since every other branch returns before this
        // point.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }
}
