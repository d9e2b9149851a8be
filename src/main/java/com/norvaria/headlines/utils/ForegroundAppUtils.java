package com.norvaria.headlines.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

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
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
