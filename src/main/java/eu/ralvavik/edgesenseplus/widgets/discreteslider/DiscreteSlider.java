package eu.ralvavik.edgesenseplus.widgets.discreteslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Whole-step slider of the sidebar dialogs; each layout gives its range (android:min/android:max).
 */
public class DiscreteSlider extends SeekBar {

    /**
     * Inflating the widget from a layout calls this two-argument constructor.
     */
    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
