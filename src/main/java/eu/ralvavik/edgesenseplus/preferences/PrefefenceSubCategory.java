/*
 * Turns a plain preference row into a bold sub-header by restyling its title after the inherited
 * view is created.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PrefefenceSubCategory extends Preference {
    public PrefefenceSubCategory(Context context) {
        super(context);
    }

    public PrefefenceSubCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        // Style the title as a bold, non-clickable sub-header
        TextView title = view.findViewById(android.R.id.title);
        // The cast requires the title's parent to be a RelativeLayout; the 20 passed to setMargins
        // is in pixels, so the visible gap changes with screen density.
        RelativeLayout.LayoutParams titleParams =
                (RelativeLayout.LayoutParams) title.getLayoutParams();
        titleParams.setMargins(0, 20, 0, 0);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // Only the title is made non-clickable; the row itself keeps its inherited click handling.
        title.setClickable(false);

        return view;
    }

}
