/*
 * Shows an action picker as a custom single-choice dialog and sums up the chosen action, naming
 * the chosen app when the value is the app action. onPrepareDialogBuilder loads labels and values
 * from Helper.getPossibleActions into entryLabels and entryValues, removes the buttons and
 * installs RowAdapter. A click on a selectable row stores the value and dismisses the dialog.
 * Closing the dialog may then show a note for the double-press keys. getSummary chooses between
 * the preset summary, the entry and the app label that getSelectedActionLabel reads for the
 * matching orientation.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.MainActivity;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.actions.LaunchAppAction;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class ListPreferenceActionsWithAutoSummary extends ListPreference {
    /**
     * Labels and values of the current dialog, filled in onPrepareDialogBuilder and read by
     * position in RowAdapter.
     */
    CharSequence[] entryLabels;
    CharSequence[] entryValues;
    Context context;
    /**
     * Radio buttons of selectable rows; each built row adds its button, and header rows never do.
     */
    ArrayList<RadioButton> radioButtons;
    private LayoutInflater inflater;
    /**
     * When true, a value of "0" shows its entry as the summary instead of the preset summary.
     */
    public boolean showZeroSummary = false;
    RowAdapter rowAdapter = null;

    public ListPreferenceActionsWithAutoSummary(Context context) {
        super(context);
    }

    public ListPreferenceActionsWithAutoSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dialog code reads context, inflater and radioButtons, and only this constructor sets
        // them.
        this.context = context;
        inflater = LayoutInflater.from(context);
        radioButtons = new ArrayList<>();
    }

    private CharSequence getSelectedActionLabel() {
        Context context = getContext();
        ActionManager.Orientation orientation = ActionManager.Orientation.PORTRAIT;
        String orientationSuffix = "";
        // A "_flat" or "_landscape" part of the key picks the orientation; it and "_screen_off"
        // are taken out of the key before the app preference key is built.
        if (super.getKey().contains("_flat")) {
            orientation = ActionManager.Orientation.FLAT;
            orientationSuffix = "_flat";
        } else if (super.getKey().contains("_landscape")) {
            orientation = ActionManager.Orientation.LANDSCAPE;
            orientationSuffix = "_landscape";
        }

        SharedPreferences sharedPreferences = Helper.getSharedPreferences(context);
        // Example: key "doublepress_landscape_screen_off" gives LANDSCAPE, and the two
        // replacements reduce it to "doublepress" before the app preference key is built.
        String packageName =
                sharedPreferences.getString(LaunchAppAction.getPreferenceKey(
                        super.getKey().replace(orientationSuffix, "").replace("_screen_off", ""), orientation), null);

        // With no stored package, the summary falls back to the list entry.
        if (TextUtils.isEmpty(packageName)) {
            return super.getEntry();
        } else {
            ApplicationInfo applicationInfo = null;
            PackageManager packageManager = context.getPackageManager();
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // A package that is not installed leaves applicationInfo null, so the entry label is
            // shown instead.
            return (applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo)
                    : super.getEntry();
        }
    }

    private void showDoublePressInfo() {
        // The user has turned the note off through its check box.
        if (Helper.getSharedPreferences(context)
                .getBoolean("doublepress_info_dont_show_again", false)) {
            return;
        }

        String key = super.getKey();
        ArrayList<String> doublePressKeys = new ArrayList<>();
        doublePressKeys.add("doublepress");
        doublePressKeys.add("doublepress_flat");
        doublePressKeys.add("doublepress_landscape");

        // Only these three keys show the note, and only when a non-zero action was picked.
        if (doublePressKeys.contains(key)) { // show
            int val = Integer.valueOf(super.getValue());
            if (val == 0) {
                return;
            }

            // Create alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View checkBoxView =
                    MainActivity.currentActivity.getLayoutInflater().inflate(R.layout.double_press_info, null);
            final CheckBox dontShowAgain = checkBoxView.findViewById(R.id.dont_show_again);
            builder.setView(checkBoxView);
            // The dialog cannot be cancelled, so it closes through the positive button, which is
            // where the check box is read.
            builder.setCancelable(false);
            builder.setTitle(context.getString(R.string.info));
            builder.setPositiveButton(android.R.string.yes,
                    (dialog, which) -> {
                        if (dontShowAgain.isChecked()) {
                            Helper.getSharedPreferences(context).edit()
                                    .putBoolean("doublepress_info_dont_show_again", true).apply();
                        }
                    }
            );
            builder.show();
        }

    }

    public void refreshSummary() {
        // Computes the summary again and sets it, so the shown text follows the current value and
        // the installed app.
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        String value = super.getValue();

        // Example: value "0" with showZeroSummary false returns the summary from the preference
        // definition.
        if (value == null || (value.equals("0") && !showZeroSummary)) {
            return super.getSummary();
        }

        if (value.equals("25")) { // app action: show the selected app's name
            return getSelectedActionLabel();
        }

        // Any other value shows the entry that ListPreference matches to the value.
        return super.getEntry();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Runs after every close, whatever the result, so picking a non-zero double-press action
        // can show the note.
        showDoublePressInfo();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With no buttons, tapping a row is the only way to pick, and the row closes the dialog
        // itself.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);

        Pair<List<String>, List<String>> possibleActions = Helper.getPossibleActions(context);
        CharSequence[] labels = possibleActions.first
                .toArray(new CharSequence[possibleActions.first.size()]);
        CharSequence[] values = possibleActions.second
                .toArray(new CharSequence[possibleActions.second.size()]);

        entryLabels = labels;
        entryValues = values;

        // Labels and values are paired by index, so their lengths must match.
        if (entryLabels == null || entryValues == null
                || entryLabels.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array "
                    + "and an entryValues array which are both the same length");
        }

        rowAdapter = new RowAdapter(context);
        // The handler is empty because clicks are handled by the listeners that getView puts on
        // each row.
        builder.setAdapter(rowAdapter, (dialog, which) -> {

        });
    }

    private class RowAdapter extends BaseAdapter {
        public RowAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return entryLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(final int position) {
            // Each position reports its own view type, and getViewTypeCount matches the number of
            // rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        class RowHolder {
            private final TextView textView;
            private final RadioButton radioButton;

            RowHolder(final View row, final int position) {
                CharSequence label = entryLabels[position];
                CharSequence value = entryValues[position];
                textView = row.findViewById(R.id.custom_list_view_row_text_view);
                textView.setText(label);
                radioButton = row.findViewById(R.id.custom_list_view_row_radio_button);
                // Buttons get the ids 0 to n-1 by position.
                radioButton.setId(position);
                // The button starts checked when the int stored under this preference's key equals
                // the row's value parsed as an integer.
                radioButton.setChecked(Helper.getSharedPreferences(context).
                        getInt(getKey(), 0) == Integer.valueOf(value.toString()));

                // A label starting with "#" marks a header row: every "#" is removed, the text is
                // bold with a 20 px top margin, and the radio button is hidden and not collected.
                if (label.toString().startsWith("#")) {
                    RelativeLayout.LayoutParams textParams =
                            (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    textParams.setMargins(0, 20, 0, 0);
                    textView.setText(label.toString().replace("#", ""));
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    textView.setClickable(false);
                    radioButton.setVisibility(View.GONE);
                } else {
                    radioButtons.add(radioButton);
                }
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row;


            // convertView is not reused; every call inflates and fills a new row.
            row = inflater.inflate(R.layout.listpreference_dialog_row, parent, false);
            RowHolder rowHolder = new RowHolder(row, position);
            row.setTag(rowHolder);

            if (!entryLabels[position].toString().startsWith("#")) {
                row.setClickable(true);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rowHolder.radioButton.setChecked(true);

                        // Example: value "25" passes the Integer 25 to the change listener before
                        // setValue stores "25".
                        int value = Integer.valueOf((String) entryValues[position]);
                        ListPreferenceActionsWithAutoSummary.super.callChangeListener(value);

                        ListPreferenceActionsWithAutoSummary.super.setValue(String.valueOf(value));

                        getDialog().dismiss();
                    }
                });
            } else {
                row.setClickable(false);
            }


            return row;
        }
    }
}
