/*
 * Shows a side panel as an overlay window and moves through app panels of different view types
 * each time the service is started. onCreate creates the SidePanelWindow and inflates the layout
 * for the configured position, and setupView collects the AppPanel children and shows the default
 * type. Each later start command either puts the window on screen or advances through the cycle
 * NORMALAPPS, RECENTAPPS, TOGGLES, SHORTCUTS, skipping disabled types. After the last enabled
 * panel it stops the service unless the infinite-sidebar setting is non-zero.
 */
package eu.ralvavik.edgesenseplus.sidepanel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.fragments.SidebarSettingsFragment;
import eu.ralvavik.edgesenseplus.sidepanel.apps.AppPanel;
import eu.ralvavik.edgesenseplus.sidepanel.apps.ViewType;
import eu.ralvavik.edgesenseplus.sidepanel.widget.SidePanelWindow;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class sidebar extends Service {

	private WindowManager windowManager;
	private LayoutInflater inflater;
	private RelativeLayout panelView;
	private SidePanelWindow panel;
	private TextView titleView;
	private DividerStyle dividerStyle;
	public PanelSettings settings;
	/**
	 * Per service, so each new sidebar counts from its first panel.
	 */
	private int cycleCount = 0;

	private List<AppPanel> views = new ArrayList<AppPanel>();
	private ViewType viewType = null;

	/**
	 * viewType is updated before the checks, so a disabled type hands over to nextView, which
	 * steps on from it; asking for TOGGLES while it is disabled moves on to SHORTCUTS.
	 */
	private void showView(ViewType type) {
		if (viewType == type)
			return;
		viewType = type;

		if (!this.settings.hasAnyEnabled()) {
			titleView.setText(R.string.noview);
			for (AppPanel view : this.views) {
				view.hide();
			}
			return;
		}

		if (!this.settings.isViewTypeEnabled(type)) {
			nextView();
			return;
		}

		for (AppPanel view : views) {
			if (view.getType().equals(type)) {
				view.show();
				titleView.setText(view.getTitle());
			} else {
				view.hide();
			}
		}
	}

	/**
	 * Removes the window only while it is on screen; the SidePanelWindow object is kept for reuse.
	 */
	private void dismissPanel() {
		if (this.panel != null && this.panel.isPanelShown()) {
			this.panel.removeFromWindow();
		}
	}

	private void setupPanel() {
		dismissPanel();

		if (this.dividerStyle != null) {
			this.dividerStyle = null;
		}

		// The window object is created once; later calls replace only its position, contents and
		// callback.
		if (this.panel == null) {
			this.panel = new SidePanelWindow(this, this.windowManager);
		}

		this.panel.setPosition(settings.getPosition());
		this.dividerStyle = DividerStyle.forType(settings.getPosition());

		int panelLayout = 0;

		// position 0 is right, 1 is left, 2 is horizontal
		switch (settings.getPosition()) {
		case 0:
			panelLayout = R.layout.panel_right;
			break;
		case 1:
			panelLayout = R.layout.panel_left;
			break;
		case 2:
			panelLayout = R.layout.panel_horizontal;
			break;
		}

		this.panelView = (RelativeLayout) this.inflater.inflate(panelLayout, null, false);
		this.panel.setSideBar(this.panelView);
		// Back closes the panel but leaves the service running, while a touch stops the service,
		// and onDestroy then removes the window.
		this.panel.setCallback(new SidePanelWindow.PanelCallback() {
			@Override
			public void onBackPressed() {
				hidePanel();
			}

			@Override
			public void onTouched() {
				stopSelf();
			}
		});
		setupView();
	}

	private void setupView() {
		Log.d("Sidebar", "setupView");
		resetViews();

		this.titleView = panelView.findViewById(R.id.title);
		this.titleView.setTextColor(this.settings.getTextColor());
		LinearLayout contentHolder = panelView.findViewById(R.id.panelcontents);

		ImageView titleDivider = this.panelView.findViewById(R.id.title_divider);
		titleDivider.setColorFilter(this.settings.getDividerColor(), PorterDuff.Mode.MULTIPLY);
		// The list is rebuilt from the inflated layout's content children, each cast to AppPanel;
		// fixed-count panels load their items at once.
		this.views.clear();
		for (int i = 0; i < contentHolder.getChildCount(); i++) {
			views.add((AppPanel) contentHolder.getChildAt(i));
		}
		for (AppPanel view : views) {
			Log.d("Sidebar", "view:" + view.getType());
			view.setup(this);
			if (view.isFixedCount())
				view.loadItems();
		}
		this.panelView.setBackground(new ColorDrawable(this.settings.getBackgroundColor()));
		// The stored default type must be a ViewType constant name; viewType is still null here on
		// first setup, so showView does not return early.
		this.showView(ViewType.valueOf(this.settings.getDefaultType()));
	}

	private void resetViews() {
		for (AppPanel view : views) {
			view.hide();
		}
	}

	/**
	 * Steps one type forward in the cycle, wrapping from SHORTCUTS back to NORMALAPPS.
	 */
	private void nextView() {
		ViewType type = null;
		switch (viewType) {
		case NORMALAPPS:
			type = ViewType.RECENTAPPS;
			break;
		case RECENTAPPS:
			type = ViewType.TOGGLES;
			break;
		case TOGGLES:
			type = ViewType.SHORTCUTS;
			break;
		case SHORTCUTS:
			type = ViewType.NORMALAPPS;
			break;
		}
		if (type != null)
			showView(type);
	}

	private void advance() {
		if (!panel.isPanelShown()) {
			this.panel.addToWindow();
			
			// The current type's panel is shown again because hidePanel hid every view when the
			// window last closed.
			for (AppPanel view : views) {
				if (view.getType().equals(viewType)) {
					view.show();
				}						
			}
		} else if (this.panel != null) {
			// after the last enabled panel, close the sidebar when the setting is 0
			if (cycleCount == settings.getEnabledPanelCount() - 1) {
				cycleCount = 0;
				int setting = Helper
						.getSharedPreferences(getBaseContext()).getInt(SidebarSettingsFragment.infiniteSidebarKey, 0);
				if (setting == 0) {
					panel.close();
					stopSelf();
					cycleCount = 0;
					return;
				}
			}
			
			switch (viewType) {
			case NORMALAPPS:
				showView(ViewType.RECENTAPPS);
				break;
			case RECENTAPPS:
				showView(ViewType.TOGGLES);
				break;
			case TOGGLES:
				showView(ViewType.SHORTCUTS);
				break;
			case SHORTCUTS:
				showView(ViewType.NORMALAPPS);
				break;
			}

			cycleCount++;
		}
	}

	public DividerStyle getDividerStyle() {
		return dividerStyle;
	}

	public void hidePanel() {
		if (this.panel != null) {
			this.panel.close();
			resetViews();
		}
	}

	public boolean isPanelShowing() {
		return panel.isPanelShown();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		settings = new PanelSettings(this);

		setupPanel();
	}

	@Override
	public void onDestroy() {
		dismissPanel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent skips advancing, and START_NOT_STICKY keeps the system from recreating the
		// service after it is killed.
		if (intent != null)
			advance();
		return START_NOT_STICKY;
	}
}
