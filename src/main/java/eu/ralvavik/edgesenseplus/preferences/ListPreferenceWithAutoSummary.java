/*
 * Shows the selected entry as the summary, except when no value is set or the value is "0" and
 * showZeroSummary is false; in those cases the preset summary stays.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceWithAutoSummary extends ListPreference {

    public boolean showZeroSummary = false;

    public ListPreferenceWithAutoSummary(Context context) {
        super(context);
    }

    public ListPreferenceWithAutoSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        String value = super.getValue();

        if (value == null || (value.equals("0") && !showZeroSummary)) {
            return super.getSummary();
        }

        return super.getEntry();
    }
}
