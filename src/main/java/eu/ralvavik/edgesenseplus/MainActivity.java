package eu.ralvavik.edgesenseplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import eu.ralvavik.edgesenseplus.actions.LaunchAppAction;
import eu.ralvavik.edgesenseplus.preferences.ExpandablePreferenceGroup;
import eu.ralvavik.edgesenseplus.preferences.ListPreferenceActionsWithAutoSummary;
import eu.ralvavik.edgesenseplus.preferences.ListPreferenceWithAutoSummary;
import eu.ralvavik.edgesenseplus.receivers.AdminReceiver;
import eu.ralvavik.edgesenseplus.utils.Helper;
import eu.ralvavik.edgesenseplus.utils.RootShellHelper;

import java.util.List;

/**
 * The launcher: the squeeze settings of res/xml/preferences.xml; preferences with
 * android:fragment open that fragment here.
 */
public class MainActivity extends AppCompatActivity
        implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    public static MainActivity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Helper.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setSupportActionBar(findViewById(R.id.toolbar));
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
        getFragmentManager().beginTransaction().replace(R.id.main_content,
                Fragment.instantiate(this, pref.getFragment())).addToBackStack(null).commit();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private SharedPreferences prefs;
        // key of the action list that waits for its app or shortcut
        private String pending;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            prefs = Helper.getSharedPreferences(getActivity());
            if (savedInstanceState != null) pending = savedInstanceState.getString("pending");
            build();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // a picker's result may reach a fragment re-created meanwhile
            outState.putString("pending", pending);
        }

        /**
         * Inflates the screen anew, so each widget shows what is stored; collapsed groups lose
         * their children.
         */
        private void build() {
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
            init(getPreferenceScreen(), Helper.getPossibleActions(getActivity()));
        }

        private void init(PreferenceGroup group, Pair<List<String>, List<String>> actions) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference p = group.getPreference(i);
                p.setOnPreferenceChangeListener(this);
                if (p instanceof ExpandablePreferenceGroup) {
                    ExpandablePreferenceGroup g = (ExpandablePreferenceGroup) p;
                    g.setExpandListener(() -> {
                        g.setExpanded(!g.isExpanded());
                        build();
                    });
                    if (!g.isExpanded()) g.removeAll();
                    init(g, actions);
                } else if (p instanceof ListPreferenceActionsWithAutoSummary) {
                    // the summary is the entry of the stored code
                    ((ListPreference) p).setEntries(actions.first.toArray(new CharSequence[0]));
                    ((ListPreference) p).setEntryValues(actions.second.toArray(new CharSequence[0]));
                } else if (p instanceof ListPreferenceWithAutoSummary) {
                    ((ListPreferenceWithAutoSummary) p).showZeroSummary = true;
                }
                if (!p.isPersistent() && prefs.contains(p.getKey())) {
                    int value = prefs.getInt(p.getKey(), 0);
                    if (p instanceof ListPreference) ((ListPreference) p).setValue(String.valueOf(value));
                    else ((SwitchPreference) p).setChecked(value == 1);
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference p, Object v) {
            String key = p.getKey();
            String value = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            if (key.equals("darkmode")) {
                getActivity().recreate();
            } else if (key.equals("long_squeeze_duration") || key.equals("esp_disable_feedback")) {
                // read by the module inside SystemUI
                RootShellHelper.runRootCommand("settings put system " + key + " " + value);
            } else if (!p.isPersistent()) {
                int number = Integer.parseInt(value);
                prefs.edit().putInt(key, number).apply();
                if (p instanceof ListPreferenceActionsWithAutoSummary) {
                    askArgument(key, number);
                    askPermission(number);
                }
            }
            return true;
        }

        private static String press(String key) {
            return key.contains("long") ? "longpress" : key.contains("double") ? "doublepress" : "singlepress";
        }

        private void askArgument(String key, int action) {
            pending = key;
            if (action == 25) {
                startActivityForResult(new Intent(getActivity(), SingleAppPicker.class), 25);
            } else if (action == 21) {
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_CREATE_SHORTCUT), null), 21);
            } else if (action == 107) {
                String commandKey = press(key) + "_command";
                EditText command = new EditText(getActivity());
                command.setText(prefs.getString(commandKey, ""));
                new AlertDialog.Builder(getActivity()).setTitle(R.string.shell_command).setView(command)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> prefs.edit()
                                .putString(commandKey, command.getText().toString()).apply())
                        .show();
            }
        }

        // opens the screen that grants what Helper.getPermissionDialog reports missing
        private void askPermission(int action) {
            int missing = Helper.getPermissionDialog(getActivity(), action);
            if (missing == 0) return;
            String[] screens = {null, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Settings.ACTION_MANAGE_OVERLAY_PERMISSION};
            Intent intent = new Intent(screens[missing]);
            if (missing == 1 || missing == 7) {
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            }
            if (missing == 6) {
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        new ComponentName(getActivity(), AdminReceiver.class));
            }
            Toast.makeText(getActivity(), R.string.permissions_missing, Toast.LENGTH_LONG).show();
            startActivity(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return;
            String appKey = LaunchAppAction.getPreferenceKey(press(pending),
                    pending.contains("_flat") ? ActionManager.Orientation.FLAT
                            : pending.contains("_landscape") ? ActionManager.Orientation.LANDSCAPE
                            : ActionManager.Orientation.PORTRAIT);
            if (requestCode == 25) {
                prefs.edit().putString(appKey, data.getStringExtra("package")).apply();
            } else {
                // ShortcutAction's key: "shortcut_" with the same press and orientation parts
                Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                prefs.edit().putString(appKey.replace("app_", "shortcut_"), shortcut.toUri(0)).apply();
            }
            build();
        }
    }
}
