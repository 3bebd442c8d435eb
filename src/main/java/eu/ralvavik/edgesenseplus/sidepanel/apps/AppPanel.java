/*
 * Base for the side panel's grid sections. A subclass fills itself in loadItems, usually inflating
 * one item view per entry and handing it to addItem. The sidebar drives show and hide, which call
 * the subclass hooks onShow and onHide. setup must run before closePanel, shouldAnimate,
 * getDividerStyle or getSetup, since each reads the sidebar field. setRowsCount must run before
 * the first custom addItem, because the slot list is sized from it at that moment.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.DividerStyle;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.sidebar;

import java.util.ArrayList;

public abstract class AppPanel extends GridLayout {

    private int rowsCount;
    /**
     * One Slot per row or column, created on the first custom addItem; each counts the items
     * already placed in it.
     */
    ArrayList<Slot> slots;
    /**
     * Slot that receives the next custom-placed item; it cycles from 0 to rowsCount-1.
     */
    int nextSlot = 0;

    private sidebar sidebar;

    private LayoutInflater layoutInflater;
    private PackageManager packageManager;

    private Animation fadeIn;

    private class Slot {
        public int count;
    }

    public AppPanel(Context context) {
        this(context, null);
    }

    public AppPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    /**
     * Places items round-robin across the slots. With rowsCount 3 and five items, the slot indices
     * run 0,1,2,0,1 and the fourth item lands at position 1 of slot 0. The counts end as 2,2,1.
     * With customCalculations false, the view keeps its own params and GridLayout places it. A
     * rowsCount of 0 leaves the slot list empty, so the get below throws.
     */
    public void addItem(View item, boolean customCalculations) {
        if (item == null) {
            Log.d("Sidebar", "view == null");
            return;
        }
        if (customCalculations) {
            if (slots == null) {
                slots = new ArrayList<Slot>();

                for (int i = 0; i < rowsCount; ++i)
                    slots.add(new Slot());
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();

            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.width = GridLayout.LayoutParams.WRAP_CONTENT;
            params.rightMargin = 5;
            params.topMargin = 5;
            params.setGravity(Gravity.CENTER);

            // The slot index fixes one grid axis and slot.count the other. With a divider
            // thickness of 16 the slot index is the row and the count is the column; any other
            // thickness swaps them.
            Slot slot = slots.get(nextSlot);

            // the slot counter is advanced below, for either orientation
            if (getDividerStyle().thickness == 16) {
                params.columnSpec = spec(slot.count);
                params.rowSpec = spec(nextSlot);
            } else {
                params.columnSpec = spec(nextSlot);
                params.rowSpec = spec(slot.count);
            }
            slot.count++;

            item.setLayoutParams(params);

            nextSlot++;
            if (nextSlot > rowsCount - 1)
                nextSlot = 0;
        }

        super.addView(item);
    }

    protected void closePanel() {
        sidebar.stopSelf();
    }

    /**
     * The fade-in runs only when the sidebar reports that the panel is already showing.
     */
    protected boolean shouldAnimate() {
        return sidebar.isPanelShowing();
    }

    public abstract void loadItems();

    protected abstract void onShow();

    protected abstract void onHide();

    public abstract boolean isFixedCount();

    protected DividerStyle getDividerStyle() {
        return this.sidebar.getDividerStyle();
    }

    protected View getItemView() {
        return getLayoutInflater().inflate(R.layout.panel_item, null);
    }

    protected LayoutInflater getLayoutInflater() {
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return layoutInflater;
    }

    protected PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = getContext().getPackageManager();
        }

        return packageManager;
    }

    protected PanelSettings getSetup() {
        return sidebar.settings;
    }

    public abstract int getTitle();

    public abstract ViewType getType();

    /**
     * Visibility is set before onShow because some subclasses act in onShow only when the panel is
     * already VISIBLE.
     */
    public void show() {
        setVisibility(VISIBLE);
        if (shouldAnimate()) startAnimation(fadeIn);
        onShow();
    }

    public void hide() {
        setVisibility(View.GONE);
        onHide();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    public void setRowsCount(int count) {
        rowsCount = count;
    }

    public void setup(sidebar sidebarService) {
        sidebar = sidebarService;
    }

}
