/*
 * Turns a preference row into a full-width divider, taking its height from the divider_height
 * dimension and picking its background by the app's theme setting.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class PreferenceDivider extends Preference {

    public PreferenceDivider(Context context) {
        super(context);
    }

    public PreferenceDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        Resources resources = getContext().getResources();

        View view = super.onCreateView(parent);
        // AbsListView.LayoutParams suits a row that is hosted in a list, and it replaces the row's
        // own height.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.divider_height)));


        // The dark theme uses the "_light" divider drawable, and any other theme uses the plain
        // one.
        if (Helper.isDarkThemeEnabled(getContext())) {
            view.setBackground(
                    resources.getDrawable(R.drawable.preference_category_divider_light, null));
        } else {
            view.setBackground(
                    resources.getDrawable(R.drawable.preference_category_divider, null));
        }


        return view;
    }

}
