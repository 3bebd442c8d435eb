/*
 * Maps a numeric divider type to a style whose thickness callers read.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.view.ViewGroup;

import eu.ralvavik.edgesenseplus.R;

public class DividerStyle {
    private static final ViewGroup.LayoutParams sideParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private static final ViewGroup.LayoutParams bottomParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public int thickness = 0;

    public DividerStyle(ViewGroup.LayoutParams params, int drawableId, int thickness) {
        super();
        this.thickness = thickness;
    }

    /**
     * Types 0 and 1 share the side layout params and a thickness of 1. Type 2 uses full-width
     * bottom params and a thickness of 16. Any other value returns null, so callers must check the
     * result.
     */
    public static DividerStyle forType(int type) {
        switch (type) {
            case 0:
            case 1:
                return new DividerStyle(sideParams, R.drawable.divider_side, 1);
            case 2:
                return new DividerStyle(bottomParams, R.drawable.divider_bottom, 16);
        }
        return null;
    }
}
