package eu.ralvavik.edgesenseplus.sidepanel.toggles;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import eu.ralvavik.edgesenseplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One quick-settings button of the side panel. A subclass reads and flips its setting; this class
 * binds it to a panel_item view and keeps the icon in step with the state.
 */
public abstract class Toggle {

    public enum State { ENABLED, DISABLED, TURNING_ON, TURNING_OFF, UNKNOWN }

    public interface ToggleListener {
        void onRequestClose();
    }

    private View view;
    private ImageButton icon;
    private ToggleListener listener;

    public Toggle() {
    }

    /**
     * Binds to a panel_item view, or unbinds with null: tap toggles, long press opens the settings
     * screen and then asks the listener to close the panel.
     */
    public void attach(View view, ToggleListener listener) {
        this.view = view;
        this.listener = listener;
        this.icon = view == null ? null : view.findViewById(R.id.appicon);
        if (icon == null) return;

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!openSettings()) return false;
                if (Toggle.this.listener != null) Toggle.this.listener.onRequestClose();
                return true;
            }
        });
        refreshState();
    }

    /**
     * The "on" icon stands for ENABLED and TURNING_ON, the "off" icon for every other state.
     */
    public Drawable getIcon(Context context, State state) {
        return context.getDrawable(getIconResource(state == State.ENABLED || state == State.TURNING_ON));
    }

    public void refreshState() {
        updateState(getState());
    }

    protected void updateState(State state) {
        if (icon != null) icon.setImageDrawable(getIcon(getContext(), state));
    }

    public List<Uri> getObservedUris() {
        return new ArrayList<Uri>();
    }

    public void onObservedUriChanged() {
        refreshState();
    }

    public IntentFilter getBroadcastIntentFilter() {
        return getIntentFilter();
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter();
    }

    public void onReceive(Context context, Intent intent) {
        refreshState();
    }

    protected Context getContext() {
        return view.getContext();
    }

    protected Object getSystemService(String name) {
        return getContext().getSystemService(name);
    }

    protected void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }

    /**
     * Opens a system settings screen in a new task, for openSettings.
     */
    protected boolean startSettings(String action) {
        startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    protected boolean openSettings() {
        return false;
    }

    protected abstract int getIconResource(boolean on);

    protected abstract State getState();

    public abstract void toggle();
}
