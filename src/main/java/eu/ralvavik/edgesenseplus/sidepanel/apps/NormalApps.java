/*
 * Shows the user's pinned apps. loadItems clears the grid and sets the row count. For each saved
 * entry whose package is installed and whose activity resolves, it inflates an icon button, sizes
 * and themes it, and adds it with slot placement. Tapping an icon starts that activity and closes
 * the panel. Entries that are not installed or cannot be resolved are skipped with a log line.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.iconpack.IconTheme;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppAvailability;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppItemSerialized;
import eu.ralvavik.edgesenseplus.utils.Helper;

public class NormalApps extends AppPanel {

    /**
     * Settings owned by this view. The row count is read from here, while the app list comes from
     * the sidebar's settings through getSetup.
     */
    PanelSettings setup;

    public NormalApps(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup = new PanelSettings(context);
    }

    @Override
    public void loadItems() {
        // Any exception inside the loop is caught by this outer handler. So an entry that throws
        // ends the load and leaves only the icons added before it.
        try {
            Log.d("Sidebar", "loadApps");

            removeAllViews();

            setRowsCount(setup.getAppsRowCount());
                Log.d("Sidebar", "row count: " + setup.getAppsRowCount());
                PackageManager packageManager = getPackageManager();

                Log.d("Sidebar", "apps count:" + getSetup().getNormalApps().size());
                for (final AppItemSerialized item : getSetup().getNormalApps()) {
                    Log.d("Sidebar", "package: " + item.getAppPackage());
                    if (AppAvailability.isPackageInstalled(getContext(), item.getAppPackage())) {
                        ActivityInfo info = null;

                        try {
                            // A NameNotFoundException leaves info null, so the entry is skipped
                            // below rather than aborting the load.
                            info = packageManager.getActivityInfo(item.getComponentName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.d("Sidebar", e.getMessage());
                        }

                        if (info != null) {
                            View itemView = getItemView();

                            final ImageButton appIcon = itemView.findViewById(R.id.appicon);
                            ViewGroup.LayoutParams iconParams = appIcon.getLayoutParams();

                            // icon_size is a percentage of the layout's base height; multiplying
                            // first keeps integer math from rounding small bases to zero.
                            iconParams.height = iconParams.height * Helper.getSharedPreferences(getContext()).getInt("icon_size", 150) / 100;
                            // Example: a base height of 40 with icon_size 150 gives 40*150/100 =
                            // 60. The width copies it to keep the icon square.
                            iconParams.width = iconParams.height;

                            appIcon.setLayoutParams(iconParams);
                            Log.d("Sidebar", "icon size:" + iconParams.height);

                            // The icon is taken from the current icon theme for this activity.
                            appIcon.setImageDrawable(IconTheme.getInstance(getContext()).getIcon(info));
                            appIcon.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppAvailability.startActivity(getContext(), item.getComponentName());
                                    closePanel();
                                }
                            });

                            Log.d("Sidebar", "addView");
                            addItem(itemView, true);
                        } else {
                            Log.d("Sidebar", "info = null");
                        }
                    } else
                        Log.d("Sidebar", "not installed: " + item.getAppPackage());
                }
        } catch (Exception e) { Log.d("Sidebar", e.toString()); }
    }

    @Override
    public void onShow() { }

    @Override
    public void onHide() { }

    @Override
    public boolean isFixedCount() {
        // The count is fixed by the user's saved list, not by usage.
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.normalapps;
    }

    @Override
    public ViewType getType() {
        return ViewType.NORMALAPPS;
    }

}
