/*
 * Switches to the most recently used other app. perform reads usage stats for the last twelve
 * hours and orders them by last-used time. It launches the newest candidate that is neither this
 * app nor the package Helper.getTopActivity reports, and that has a launch intent. Nothing happens
 * if the stats are null, hold fewer than two distinct times, or no candidate qualifies.
 */
package eu.ralvavik.edgesenseplus.actions;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import eu.ralvavik.edgesenseplus.ActionManager;
import eu.ralvavik.edgesenseplus.R;
import eu.ralvavik.edgesenseplus.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PreviousApp implements EdgeAction {
    @Override
    public int getTitleRes() {
        return R.string.prev_app;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_prev_app;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public void perform(Context context, String gesture, ActionManager.Orientation orientation, Object actionParam) {
        String topPackage;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        // 1000 * 60 * 60 * 12 is 43,200,000 ms, twelve hours; it fits in an int before it is
        // subtracted from the long time.
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 60 * 60 * 12, currentTime);
        topPackage = Helper.getTopActivity(context);
        if (usageStats != null) {
            SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
            // Keying the TreeMap by last-used time collapses stats with equal times into the one
            // put last, and values() comes back oldest first.
            for (UsageStats usageStat : usageStats)
                sortedMap.put(usageStat.getLastTimeUsed(), usageStat);
            if (!sortedMap.isEmpty() && sortedMap.size() > 1) {
                List<UsageStats> usageStatsList = new ArrayList<>(sortedMap.values());
                // Starts at j=2, skipping the newest entry, which is usually the current app. It
                // checks at most eight candidates, up to the 9th newest.
                for (int j = 2; j < 10; j++) {
                    // Example: with four entries, j=2, 3 and 4 pick indices 2, 1 and 0, that is
                    // second newest to oldest, and j=5 to 9 are skipped.
                    if (usageStatsList.size() < j)
                        continue;
                    UsageStats stats = usageStatsList.get(usageStatsList.size() - j);
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(stats.getPackageName());
                    // A package without a launch intent, this app itself or the current top
                    // package is passed over, and the loop moves to the next older entry.
                    if (!stats.getPackageName().equals(context.getPackageName()) && !stats.getPackageName().equals(topPackage) && intent != null) {
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The first match is started and the loop stops, so at most one app is
                        // launched.
                        context.startActivity(intent);
                        break;
                    }
                }
            }
        }
    }
}
