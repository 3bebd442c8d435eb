/*
 * Draws a collapsible preference category header and stores its expanded flag in shared
 * preferences under "expanded_" plus the key. The constructor reads that flag, and setExpanded
 * writes it and refreshes the icon. onBindView looks up the icon and title views and passes header
 * taps to an ExpandRequestListener, which decides what expanding does. Disabling the group
 * collapses it, removes its children, and recolors the title through enabledState.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;

public class ExpandablePreferenceGroup extends PreferenceCategory {

    private boolean expanded = true;
    private ImageView expanderView;
    /**
     * Header taps call this directly, so it must be set before the header can be tapped.
     */
    ExpandRequestListener expandListener;
    private TextView titleView;
    /**
     * The group's own copy of its enabled flag, which drives the title color.
     */
    private boolean enabledState = true;

    public void setExpandListener(ExpandRequestListener expandListener) {
        this.expandListener = expandListener;
    }

    public ExpandablePreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.preferenceCategoryStyle);
        this.setLayoutResource(R.layout.expandable_header);

        // Read settings
        SharedPreferences preferences = Helper.getSharedPreferences(context);
        // A saved value wins; otherwise the keys in defaultCollapsedKeys start collapsed, e.g. key
        // "misc" with no "expanded_misc" entry reads false.
        expanded = preferences.getBoolean("expanded_" + getKey(), !defaultCollapsedKeys.contains(getKey()));
    }

    /**
     * Keys of the groups that start collapsed while no expanded state has been saved for them.
     */
    static ArrayList<String> defaultCollapsedKeys = new ArrayList<>();

    static {
        defaultCollapsedKeys.add("gestures_flat");
        defaultCollapsedKeys.add("gestures_landscape");
        defaultCollapsedKeys.add("media_controls");
        defaultCollapsedKeys.add("misc");
        defaultCollapsedKeys.add("system_mod");
    }

    private void updateExpandIcon() {
        // Before the first bind there is no icon view; the next bind sets the icon.
        if (expanderView == null) {
            return;
        }

        TypedValue expand = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.expand_button, expand, true);
        int expand_id = expand.resourceId;

        TypedValue collapse = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.collapse_button, collapse, true);
        int collapse_id = collapse.resourceId;
        // Expanded shows the drawable of the expand_button theme attribute, and collapsed shows
        // the one of collapse_button.
        expanderView.setImageResource(expanded ? expand_id : collapse_id);
    }

    private void updateTitleColor() {
        TypedValue color = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.colorAccent, color, true);
        // Unlike the icon lookup, data holds the resolved color value itself rather than a
        // resource id.
        int colorAccent = color.data;

        TypedValue disabledColor = new TypedValue();
        theme.resolveAttribute(R.attr.preference_title_disabled_color, disabledColor, true);
        int colorDisabled = disabledColor.data;

        if (titleView != null) {
            // The title uses the accent color while the group is enabled and the theme's disabled
            // color otherwise.
            titleView.setTextColor(isGroupEnabled() ? colorAccent : colorDisabled);
        }

    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.updateExpandIcon();

        // Write settings
        SharedPreferences preferences = Helper.getSharedPreferences(getContext());
        // The flag is persisted so that a newly created group reads the same state in its
        // constructor.
        preferences.edit()
                .putBoolean("expanded_" + getKey(), expanded)
                .apply();
    }

    public boolean isGroupEnabled() {
        return enabledState;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public interface ExpandRequestListener {
        void onExpandRequested();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        expanderView = view.findViewById(R.id.expander);
        // A bind can hand over a new view, so the icon and title references are refreshed on each
        // bind.
        updateExpandIcon();

        View content = view.findViewById(R.id.content);
        if (content != null) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandListener.onExpandRequested();
                }
            });
        }

        titleView = view.findViewById(android.R.id.title);
        updateTitleColor();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Collapses the group and drops its child preferences; this flag is not written to
            // shared preferences, and enabling again does not bring the children back.
            this.expanded = false;
            this.removeAll();
        }
        enabledState = enabled;
        updateTitleColor();
    }
}
