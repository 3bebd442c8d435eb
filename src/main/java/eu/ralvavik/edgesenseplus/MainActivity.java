/*
 * Hosts the squeeze settings screen and turns choices in it into stored values. SettingsFragment
 * inflates the preference XML, makes itself the change listener of every preference, and keeps
 * non-persistent preferences as ints in the shared prefs. Some action codes start a chain of
 * pickers and dialogs: askArgument, chooseAction, complete, then setArgument or finish. The
 * chain's progress lives in the pending, entry and gesture fields, which onSaveInstanceState
 * carries across re-creation, and onActivityResult resumes it by request code. Nested preference
 * screens replace the main content on the back stack.
 */
package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.actions.LaunchAppAction;
import eu.ralvavik.edgesenseplus.preferences.ExpandablePreferenceGroup;
import eu.ralvavik.edgesenseplus.preferences.ListPreferenceActionsWithAutoSummary;
import eu.ralvavik.edgesenseplus.preferences.ListPreferenceWithAutoSummary;
import eu.ralvavik.edgesenseplus.receivers.AdminReceiver;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The launcher: the squeeze settings of res/xml/preferences.xml; preferences with
 * android:fragment open that fragment here.
 */
public class MainActivity extends AppCompatActivity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    /**
     * Set in onResume and cleared in onDestroy only if it still points to this instance, so a
     * newer activity's reference survives an older one's destruction.
     */
    public static MainActivity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the default theme.
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Only on a fresh start; after re-creation the fragment manager restores the existing
        // fragment, and replacing it would drop the restored state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) currentActivity = null;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Shows the fragment named by the preference in place of the current screen and puts it on
        // the back stack, so Back returns to the calling screen; returning true tells
        // PreferenceFragment the request was handled.
        getFragmentManager().beginTransaction().replace(R.id.main_content,
                Fragment.instantiate(this, pref.getFragment())).addToBackStack(null).commit();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private SharedPreferences prefs;
        // key of the action list or sound switch that waits for its app, shortcut or sound
        private String pending;
        // a gesture or per-app entry ("<label>|<code>", "<package>,<code>") that waits for its argument
        private String entry;
        /**
         * A drawn gesture waiting for its action and argument; while set, finish writes to the
         * gesture library instead of the per-app string.
         */
        private Gesture gesture;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            prefs = Helper.getSharedPreferences(getActivity());
            // Restores a picker chain that was in progress when the fragment was re-created, so
            // onActivityResult can still complete it; this happens before build.
            if (savedInstanceState != null) {
                pending = savedInstanceState.getString("pending");
                entry = savedInstanceState.getString("entry");
                gesture = savedInstanceState.getParcelable("gesture");
            }
            build();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // a picker's result may reach a fragment re-created meanwhile
            outState.putString("pending", pending);
            outState.putString("entry", entry);
            outState.putParcelable("gesture", gesture);
        }

        /**
         * Inflates the screen anew, so each widget shows what is stored; collapsed groups lose
         * their children.
         */
        private void build() {
            // Clearing the screen first drops the old hierarchy; otherwise
            // addPreferencesFromResource would add a second copy of every preference to it.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
            // The action labels and codes are fetched once and passed down the whole recursive
            // walk.
            init(getPreferenceScreen(), Helper.getPossibleActions(getActivity()));
            Preference record = findPreference("record_gesture");
            if (record != null) record.setOnPreferenceClickListener(p -> recordGesture());
        }

        /**
         * Walks the group recursively: it makes this fragment the change listener of every
         * preference, fills action lists with labels (first) and codes (second), and seeds
         * non-persistent widgets from prefs.
         */
        private void init(PreferenceGroup group, Pair<List<String>, List<String>> actions) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference p = group.getPreference(i);
                p.setOnPreferenceChangeListener(this);
                if (p instanceof ExpandablePreferenceGroup) {
                    ExpandablePreferenceGroup g = (ExpandablePreferenceGroup) p;
                    g.setExpandListener(() -> {
                        // Toggles the flag, then re-inflates the whole screen, because a collapsed
                        // group's children were removed and only re-inflation brings them back.
                        g.setExpanded(!g.isExpanded());
                        build();
                    });
                    // The children are removed before the recursive call, so a collapsed group's
                    // children get no listener and no value.
                    if (!g.isExpanded()) g.removeAll();
                    init(g, actions);
                } else if (p instanceof ListPreferenceActionsWithAutoSummary) {
                    // the summary is the entry of the stored code
                    ((ListPreference) p).setEntries(actions.first.toArray(new CharSequence[0]));
                    ((ListPreference) p).setEntryValues(actions.second.toArray(new CharSequence[0]));
                } else if (p instanceof ListPreferenceWithAutoSummary) {
                    ((ListPreferenceWithAutoSummary) p).showZeroSummary = true;
                }
                // A non-persistent preference keeps its value as an int in prefs, so its widget is
                // set by hand: a list gets the int as a string, and a switch is on only for 1. A
                // key with no stored value keeps its XML default.
                if (!p.isPersistent() && prefs.contains(p.getKey())) {
                    int value = prefs.getInt(p.getKey(), 0);
                    if (p instanceof ListPreference) ((ListPreference) p).setValue(String.valueOf(value));
                    else ((SwitchPreference) p).setChecked(value == 1);
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference p, Object newValue) {
            String key = p.getKey();
            // Switches become "1" or "0", and lists give their string value, so either can go into
            // a shell command or be parsed as an int below.
            String value = newValue instanceof Boolean ? ((Boolean) newValue ? "1" : "0") : newValue.toString();
            if (key.equals("darkmode")) {
                // Re-creating the activity runs onCreate again, where Helper.setTheme applies the
                // theme.
                getActivity().recreate();
            } else if (key.equals("long_squeeze_duration") || key.equals("esp_disable_feedback")) {
                // read by the module inside SystemUI
                RootShellHelper.runRootCommand("settings put system " + key + " " + value);
            } else if (key.endsWith("_squeeze_sound") && (Boolean) newValue) {
                // the switch goes on once the chosen sound is copied where ActionManager plays it
                pending = key;
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), 1);
                // Returning false leaves the switch off for now; request 1 in onActivityResult
                // turns it on only after the sound has been copied.
                return false;
            } else if (!p.isPersistent()) {
                // Every other non-persistent preference holds an int that this code writes itself;
                // for example, a list set to "25" stores 25 under its key.
                int number = Integer.parseInt(value);
                prefs.edit().putInt(key, number).apply();
                if (p instanceof ListPreferenceActionsWithAutoSummary) {
                    // A new action choice drops any half-finished gesture or per-app entry before
                    // its argument is asked.
                    entry = null;
                    gesture = null;
                    askArgument(key, number);
                    // askPermission runs for every code, after askArgument, which opens something
                    // only for codes 25, 21, 107 and 1000.
                    askPermission(number);
                }
            }
            return true;
        }

        /**
         * The checks run in the order long, double, single: a key containing "double" gives
         * "doublepress", and a key containing both "long" and "double" gives "longpress".
         */
        private static String press(String key) {
            return key.contains("long") ? "longpress" : key.contains("double") ? "doublepress" : "singlepress";
        }

        /**
         * Each picker's request code equals its action code; pending records which list asked, for
         * every code.
         */
        private void askArgument(String key, int action) {
            pending = key;
            if (action == 25) {
                startActivityForResult(new Intent(getActivity(), SingleAppPicker.class), 25);
            } else if (action == 21) {
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_CREATE_SHORTCUT), null), 21);
            } else if (action == 107) {
                String commandKey = press(key) + "_command";
                EditText command = new EditText(getActivity());
                // The field is pre-filled with the command already stored for this press type;
                // commands are kept per press, not per orientation.
                command.setText(prefs.getString(commandKey, ""));
                new AlertDialog.Builder(getActivity()).setTitle(R.string.shell_command).setView(command)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> setArgument(107, command.getText().toString()))
                        .show();
            } else if (action == 1000) {
                // picking "Per app" starts its setting anew, with the default entry
                prefs.edit().remove(perAppKey()).apply();
                // The first entry uses "x" in place of a package; its code goes through complete,
                // which may ask for an argument first.
                chooseAction((label, code) -> complete("x," + code, code));
            }
        }

        // per_app_<press><orientation>, which ActionManager resolves action 1000 with
        private String perAppKey() {
            // For example, a pending key containing "long" and "_landscape" gives
            // "per_app_longpress_landscape", and one with neither orientation part gives
            // "per_app_singlepress"; pending must not be null here.
            return "per_app_" + press(pending)
                    + (pending.contains("_flat") ? "_flat" : pending.contains("_landscape") ? "_landscape" : "");
        }

        /** The squeeze lists' actions in a dialog; header rows can't be chosen. */
        private void chooseAction(BiConsumer<String, Integer> then) {
            Pair<List<String>, List<String>> actions = Helper.getPossibleActions(getActivity());
            // Labels starting with "#" are section headers that the adapter disables; positions
            // stay aligned with actions.second, so which indexes the code list directly.
            ArrayAdapter<String> rows = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
                @Override
                public boolean isEnabled(int position) {
                    return !actions.first.get(position).startsWith("#");
                }
            };
            // replace strips every '#' in a label, not only the leading one.
            for (String label : actions.first) rows.add(label.replace("#", ""));
            new AlertDialog.Builder(getActivity()).setAdapter(rows, (dialog, which) ->
                    then.accept(rows.getItem(which), Integer.parseInt(actions.second.get(which)))).show();
        }

        // draws a gesture on the gesture panel's own view, then asks its action
        private boolean recordGesture() {
            Dialog panel = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            panel.setContentView(R.layout.gesture_panel);
            panel.findViewById(R.id.close).setOnClickListener(v -> panel.dismiss());
            ((GestureOverlayView) panel.findViewById(R.id.gestureoverlayview)).addOnGesturePerformedListener((view, drawn) -> {
                panel.dismiss();
                chooseAction((label, code) -> {
                    gesture = drawn;
                    complete(label + "|" + code, code);
                });
            });
            panel.show();
            // Returning true marks the click as handled.
            return true;
        }

        // asks the argument that GesturePanelAction (25, 21) or ActionManager's per-app entries
        // (25, 21, 107) read for the action, then finishes the entry
        private void complete(String entry, int action) {
            this.entry = entry;
            // A gesture with code 107 skips the argument and is saved at once. Code 25 instead
            // goes askArgument, SingleAppPicker, request 25, setArgument, and then finish with the
            // package, because entry is set.
            if (action == 25 || action == 21 || (action == 107 && gesture == null)) askArgument(pending, action);
            else finish(null);
        }

        private void finish(String argument) {
            // The gesture's name carries the entry, either "<label>|<code>" or
            // "<label>|<code>|<argument>".
            if (gesture != null) {
                GestureLibrary library = GestureLibraries.fromFile(Helper.getGesturesStorePath(getActivity()));
                // The existing store is loaded first so that save writes back the earlier gestures
                // along with the new one.
                library.load();
                library.addGesture(argument == null ? entry : entry + "|" + argument, gesture);
                library.save();
            } else {
                // ';' separates entries and ',' separates fields, so both are swapped for
                // substitute characters in the argument to keep the stored string splittable.
                if (argument != null) entry += "," + argument.replace(";", "\u2020").replace(",", "\u00bf");
                String entries = prefs.getString(perAppKey(), null);
                // Appends to this key's list; for example, "x,5" followed by
                // "com.example,25,com.other" is stored as "x,5;com.example,25,com.other".
                prefs.edit().putString(perAppKey(), entries == null ? entry : entries + ";" + entry).apply();
                // one app after the other, until done
                new AlertDialog.Builder(getActivity()).setTitle(R.string.per_app)
                        .setPositiveButton(R.string.add_app, (dialog, which) -> startActivityForResult(
                                new Intent(getActivity(), SingleAppPicker.class), 1000))
                        .setNegativeButton(android.R.string.ok, null).show();
            }
            // Both are cleared on either path; the add-app button starts a fresh entry through
            // request 1000.
            entry = null;
            gesture = null;
        }

        // stores an argument where the waiting gesture, per-app entry or squeeze list reads it
        private void setArgument(int action, String argument) {
            // A waiting gesture or per-app entry takes the argument; otherwise it belongs to the
            // squeeze list named by pending.
            if (entry != null) {
                finish(argument);
                return;
            }
            // The orientation comes from the pending key: "_flat", then "_landscape", and portrait
            // when neither is present.
            String appKey = LaunchAppAction.getPreferenceKey(press(pending),
                    pending.contains("_flat") ? ActionManager.Orientation.FLAT
                            : pending.contains("_landscape") ? ActionManager.Orientation.LANDSCAPE
                            : ActionManager.Orientation.PORTRAIT);
            if (action == 25) {
                prefs.edit().putString(appKey, argument).apply();
            } else if (action == 21) {
                // ShortcutAction's key: "shortcut_" with the same press and orientation parts
                prefs.edit().putString(appKey.replace("app_", "shortcut_"), argument).apply();
            } else {
                // Any other code, including 107, goes to the per-press command key, which
                // askArgument also pre-fills from.
                prefs.edit().putString(press(pending) + "_command", argument).apply();
            }
            // The screen is rebuilt so that the widgets read the newly stored values.
            build();
        }

        // opens the screen that grants what Helper.getPermissionDialog reports missing
        private void askPermission(int action) {
            // The result indexes the screens array below, and 0 means nothing is missing.
            int missing = Helper.getPermissionDialog(getActivity(), action);
            if (missing == 0) return;
            String[] screens = {null, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Settings.ACTION_MANAGE_OVERLAY_PERMISSION};
            Intent intent = new Intent(screens[missing]);
            // The write-settings and overlay screens are opened for this app's own package through
            // a package: URI.
            if (missing == 1 || missing == 7) {
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            }
            if (missing == 6) {
                // The device-admin request names AdminReceiver as the component to activate.
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        new ComponentName(getActivity(), AdminReceiver.class));
            }
            Toast.makeText(getActivity(), R.string.permissions_missing, Toast.LENGTH_LONG).show();
            startActivity(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled picker leaves pending, entry and gesture as they were; the next action
            // choice resets entry and gesture.
            if (resultCode != Activity.RESULT_OK || data == null) return;
            if (requestCode == 1000) {
                // the app of a per-app entry; its action comes next
                String app = data.getStringExtra("package");
                // The chosen code then decides, through complete, whether an argument is asked for
                // this app's entry.
                chooseAction((label, code) -> complete(app + "," + code, code));
            } else if (requestCode == 1) {
                // squeeze_sound_short.mp3 or squeeze_sound_long.mp3
                File sound = new File(getActivity().getFilesDir(),
                        "squeeze_sound_" + pending.substring(0, pending.indexOf('_')) + ".mp3");
                try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
                    Files.copy(in, sound.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // The switch is stored as on only after a successful copy; after a failure it
                    // stays off.
                    prefs.edit().putBoolean(pending, true).apply();
                } catch (IOException e) {
                    Log.e("MainActivity", "squeeze sound: " + e.getMessage());
                }
                // The screen is rebuilt so the switch shows the stored state.
                build();
            } else if (requestCode == 25) {
                setArgument(25, data.getStringExtra("package"));
            } else {
                // The only request code left here is 21, the shortcut chooser; the shortcut's
                // intent is stored as a URI string.
                Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                setArgument(21, shortcut.toUri(0));
            }
        }
    }
}
