/*
 * Tells which activity is on screen, which app lock needs. From Lollipop it replays the usage
 * events and keeps the last activity seen moving to the foreground in static fields, so each call
 * reads only events newer than the previous call and the answer carries over between calls. Before
 * Lollipop it asks for the top running task. hasUsagePermission tells whether the event route can
 * be used, since that route depends on usage access.
 */
package com.norvaria.headlines.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * Finding the app in the foreground, which app lock needs.
 */
public class ForegroundAppUtils {

    /**
     * Whether this app may read usage stats (Settings > usage access). Before Lollipop the running
     * tasks are readable without it, so the answer is true there.
     */
    public static boolean hasUsagePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow with the app's uid gives the mode without throwing; only MODE_ALLOWED
        // counts, so the default mode reads as no access.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** The activity last seen coming to the foreground, and up to when the events were read. */
    private static ComponentName lastTopActivity;
    /**
     * Wall-clock time of the previous read; 0 means no read yet.
     */
    private static long lastEventTime;

    /**
     * The activity in the foreground, or null when it can't be told. From Lollipop on it is the
     * last activity the usage events saw moving to the foreground (this needs usage access);
     * before, the top of the running tasks.
     */
    public static ComponentName getTopActivity(Context context, ActivityManager activityManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.USAGE_STATS_SERVICE is public only from API 22; the service name is the same.
            UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService("usagestats");
            long now = System.currentTimeMillis();
            // The first call looks back one day; later calls read only the events since the last.
            long begin = lastEventTime > 0 ? lastEventTime : now - 24 * 60 * 60 * 1000L;
            UsageEvents events = usageStats.queryEvents(begin, now);
            UsageEvents.Event event = new UsageEvents.Event();
            // Events come in time order, so the last foreground move in the window wins and
            // earlier ones are overwritten.
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                        && event.getClassName() != null) {
                    lastTopActivity = new ComponentName(event.getPackageName(), event.getClassName());
                }
            }
            // Stored even when no event came, so the next call starts here and the previous answer
            // stays in lastTopActivity.
            lastEventTime = now;
            // Null until some foreground move has been seen since the process started.
            return lastTopActivity;
        }
        // Asks for only the topmost task.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity;
    }
}
