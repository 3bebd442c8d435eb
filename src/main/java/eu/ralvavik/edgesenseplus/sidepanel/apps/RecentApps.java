/*
 * Shows recently used apps, newest first. loadItems asks UsageStatsManager for daily stats
 * overlapping the last two hours and keeps those used within that window, keyed by last-use time.
 * It then walks them, adding one launchable icon per unseen package until the configured count is
 * reached. Every show reloads the list, so it reflects usage at that moment. Tapping an icon
 * launches the package and closes the panel.
 */
package eu.ralvavik.edgesenseplus.sidepanel.apps;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.sidepanel.PanelSettings;
import eu.ralvavik.edgesenseplus.sidepanel.widget.AppAvailability;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RecentApps extends AppPanel {

    Context context;

    private PanelSettings settings;

    public RecentApps(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.settings = new PanelSettings(context);
    }

    @Override
    public void loadItems() {

        removeAllViews();
        setRowsCount(settings.getRecentsRowCount());

        // Reverse key order makes iteration run from the most recent use back. Two packages with
        // the same last-use time share a key, so the later put replaces the earlier one.
        SortedMap<Long, String> usageMap = new TreeMap<Long, String>(Collections.reverseOrder());
        try {
            UsageStatsManager usm = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The window is two hours: 1000*60*60*2 = 7,200,000 ms before now.
            long since = time - 1000L * 60L * 60L * 2L;
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, since, time);
            if (appList != null) {
                for (UsageStats item : appList) {
                    // Daily buckets reach back before the window, so their last use is checked too.
                    if (item.getLastTimeUsed() >= since) {
                        usageMap.put(item.getLastTimeUsed(), item.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while querying usage leaves an empty map, so the panel ends up with no
            // items.
            usageMap = new TreeMap<>();
        }

        final PackageManager packageManager = getPackageManager();

        // Resolves the current default home activity so that its package can be excluded below.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(mainIntent, 0);

        // Packages already shown. It removes duplicates across stats buckets and also counts
        // toward the recents limit.
        List<String> seenPackages = new ArrayList<>();

        for (Map.Entry<Long, String> entry : usageMap.entrySet()) {

            try {
                final String packageName = entry.getValue();

                if (!seenPackages.contains(packageName)) {
                    if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                        // Once the limit is reached, the next unseen launchable package ends the
                        // loop. Excluded packages are never added to seenPackages, so they do not
                        // use up the limit. With a limit of 3, three shown icons plus one more
                        // candidate stop the walk.
                        if (seenPackages.size() < settings.getRecentsCount()) {

                            // Skips a fixed launcher package name, this app itself and the default
                            // home app.
                            if (!packageName.equals("com.htc.launcher") &&
                                    !packageName.equals(getContext().getPackageName()) &&
                                    !resolved.activityInfo.packageName.equals(packageName)) {
                                View itemView = getItemView();

                                final ImageButton appIcon = itemView.findViewById(R.id.appicon);
                                ViewGroup.LayoutParams iconParams = appIcon.getLayoutParams();

                                // icon_size is a percentage of the base height.
                                iconParams.height = iconParams.height * Helper.getSharedPreferences(getContext()).getInt("icon_size", 150) / 100;
                                iconParams.width = iconParams.height;

                                appIcon.setLayoutParams(iconParams);

                                appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName));
                                appIcon.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppAvailability.launchPackage(getContext(), packageManager, packageName);
                                        closePanel();
                                    }
                                });

                                seenPackages.add(packageName);

                                addItem(itemView, true);
                            }
                        } else break;
                    }
                }
            } catch (Exception e) {
                // A failure on one entry, such as an icon lookup, is printed and the loop moves on
                // to the next entry.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onShow() {
        // Reloads on each show so the list tracks current usage; AppPanel.show has already set
        // VISIBLE.
        if (getVisibility() == View.VISIBLE) {
            loadItems();
        }
    }

    @Override
    public void onHide() { }

    @Override
    public boolean isFixedCount() {
        // The number of items depends on recent usage, not on a saved list.
        return false;
    }

    @Override
    public int getTitle() {
        return R.string.recentapps;
    }

    @Override
    public ViewType getType() {
        return ViewType.RECENTAPPS;
    }

}
