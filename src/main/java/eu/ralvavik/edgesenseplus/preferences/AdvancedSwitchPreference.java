/*
 * Renders a switch row where only the widget frame toggles the value, and the row's other views
 * follow the checked state through their enabled flag. onCreateView keeps the created row in
 * rowView, syncs and tints the switch, and applies the enabled state. onBindView wires the frame's
 * click listener and applies the enabled state again. setChecked pushes later value changes into
 * the same stored row. The overridden onClick does nothing, so a tap on the row body never
 * toggles; only frameClickListener reaches the inherited toggle.
 */
package eu.ralvavik.edgesenseplus.preferences;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import eu.ralvavik.edgesenseplus.R;

/**
 * A switch preference that toggles only through its widget frame; the other views
 * of the row are enabled only while the switch is checked.
 */
public class AdvancedSwitchPreference extends SwitchPreference {

    /**
     * Row from the last onCreateView call; it is null until then, so setChecked only changes the
     * stored value before the row exists.
     */
    private View rowView;

    public AdvancedSwitchPreference(Context context) {
        this(context, null);
    }

    public AdvancedSwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public AdvancedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AdvancedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The custom widget layout must contain a Switch with id switchWidget, which onCreateView
        // and setChecked look up.
        setWidgetLayoutResource(R.layout.preference_advance_switch);
    }

    private View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Calls the inherited onClick directly because this class's override is empty; the
            // inherited call flips the checked value.
            AdvancedSwitchPreference.super.onClick();
        }
    };

    private void setChildrenEnabled(View view) {
        // Recursion stops at the switch and the widget frame, so their enabled state is left
        // untouched and the switch can still be turned back on while the rest of the row is
        // disabled.
        if (view != null && view.getId() != R.id.switchWidget
                && view.getId() != android.R.id.widget_frame) {
            view.setEnabled(isChecked());
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setChildrenEnabled(viewGroup.getChildAt(i));
                }
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View checkableView = view.findViewById(android.R.id.widget_frame);
        checkableView.setOnClickListener(frameClickListener);

        Rect rect =
                new Rect(checkableView.getWidth(), 0, 0, checkableView.getHeight());
        // The row forwards touches that fall inside rect to the frame.
        view.setTouchDelegate(new TouchDelegate(rect, checkableView));

        setChildrenEnabled(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        rowView = super.onCreateView(parent);
        Switch switchWidget = rowView.findViewById(R.id.switchWidget);
        // A freshly created switch is synced with the stored value before the row is returned.
        switchWidget.setChecked(isChecked());

        // The first state spec that matches the switch's current state picks the track color, so
        // the checked and unchecked specs are tested before the enabled ones.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colors = new int[]{
                0xff7ec7c0,
                0xffbdbdbd,
                0xffececec,
                0xffececec,
                0xffececec
        };
        switchWidget.setTrackTintList(new ColorStateList(states, colors));
        setChildrenEnabled(rowView);
        return rowView;
    }

    @Override
    protected void onClick() {
        // Do nothing here, it is handled in onBindView where
        // only the view of the frame is clickable.
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (rowView != null) {
            Switch switchWidget = rowView.findViewById(R.id.switchWidget);
            switchWidget.setChecked(checked);
            // Re-runs the enabled pass so the row's other views follow the new value.
            setChildrenEnabled(rowView);
        }
    }
}
