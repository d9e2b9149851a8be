/*
 * Provides three memory features for the lock screen. It reports a used-memory percentage from
 * ActivityManager. Its clean kills the background processes of other packages and reports the drop
 * in that percentage. It also lists recently used packages. canClean reads the last clean time
 * from AppPrefs under KEY_LAST_CLEAN_TIME, but getCleanLevel does not write that time, so whoever
 * cleans must store it for the one-minute throttle to take effect.
 */
package com.norvaria.headlines.utils;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.norvaria.headlines.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Memory use, the memory clean (ending the background processes of other apps) and the recently
 * used apps.
 */
public class MemoryUtils {

    /** a clean is not repeated within this time of the last one. */
    private static final long CLEAN_INTERVAL = 60 * 1000L;

    /**
     * the share of the memory in use, in percent.
     */
    public static int getMemoryUsagePercent(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Guards the division below, so a zero total gives 0 instead of an ArithmeticException.
        if (info.totalMem <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps precision in long arithmetic, and the int cast
        // truncates; e.g. totalMem 4000 MB and availMem 1000 MB give 3000*100/4000 = 75.
        return (int) ((info.totalMem - info.availMem) * 100 / info.totalMem);
    }

    /**
     * true when the last clean (KEY_LAST_CLEAN_TIME) is over a minute ago.
     */
    public static boolean canClean(Context context) {
        // A missing key reads as 0, so the first call returns true.
        long last = new AppPrefs(context).getLong("KEY_LAST_CLEAN_TIME", 0L);
        // Example: a clean at t checked at t+45 s gives 45000 > 60000, which is false; at t+61 s
        // it is true. A clock set backwards gives a negative difference and blocks cleaning until
        // the clock catches up.
        return System.currentTimeMillis() - last > CLEAN_INTERVAL;
    }

    /**
     * ends the background processes of the other apps and returns how many percent of the memory
     * that freed.
     */
    public static int getCleanLevel(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Usage is sampled before any process is killed, so the return value can measure the
        // effect.
        int before = getMemoryUsagePercent(context);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Skips foreground and visible processes, whose importance numbers are at or below
                // IMPORTANCE_VISIBLE; only lower-priority processes are killed.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                        || process.pkgList == null) {
                    continue;
                }
                for (String pkg : process.pkgList) {
                    // This app's own package is excluded, so the clean does not kill its caller.
                    if (!context.getPackageName().equals(pkg)) {
                        am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }
        // Clamped at 0 because usage can rise between the two samples; e.g. 75 before and 68 after
        // returns 7.
        return Math.max(0, before - getMemoryUsagePercent(context));
    }

    /**
     * the other apps used in the last day, the most recent first.
     */
    public static ArrayList<String> getRecentPackages(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        // On Lollipop and later, the package list comes from usage statistics, which are empty
        // unless the user has granted usage access. Older versions fall back to recent tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
            long now = System.currentTimeMillis();
            // The window is the last 24 hours. Daily buckets can hold several entries for one
            // package, which is why contains is checked below.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 60 * 60 * 1000L, now);
            if (stats != null) {
                Collections.sort(stats, new Comparator<UsageStats>() {
                    @Override
                    public int compare(UsageStats a, UsageStats b) {
                        // The arguments are swapped so that the sort puts the newest first.
                        return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
                    }
                });
                for (UsageStats stat : stats) {
                    String pkg = stat.getPackageName();
                    // Entries never used (last time 0) and this app are dropped. Because the list
                    // is sorted, the first entry kept for a package is its latest use.
                    if (stat.getLastTimeUsed() > 0 && !pkg.equals(context.getPackageName()) && !packages.contains(pkg)) {
                        packages.add(pkg);
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Reads at most 20 tasks and keeps the system's order; tasks without a component are
            // skipped.
            for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(20, 0)) {
                if (task.baseIntent.getComponent() != null) {
                    String pkg = task.baseIntent.getComponent().getPackageName();
                    if (!pkg.equals(context.getPackageName()) && !packages.contains(pkg)) {
                        packages.add(pkg);
                    }
                }
            }
        }
        return packages;
    }
}
