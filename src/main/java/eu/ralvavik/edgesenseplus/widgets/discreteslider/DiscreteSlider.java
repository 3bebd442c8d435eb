package eu.ralvavik.edgesenseplus.widgets.discreteslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import eu.ralvavik.edgesenseplus.R;

/**
 * Whole-step slider of the sidebar dialogs. Its range is that of the setting its id stands for:
 * icon size in percent, number of recent apps, or a panel's row count.
 */
public class DiscreteSlider extends SeekBar {

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == R.id.icon_size) {
            setMin(50);
            setMax(200);
        } else if (getId() == R.id.recent_count) {
            setMin(1);
            setMax(20);
        } else {
            setMin(1);
            setMax(5);
        }
    }
}
