package com.norvaria.headlines.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norvaria.headlines.prefs.BasePrefs;

/**
 * Facts about the installed app.
 */
public class AppInfo {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when the installed version is newer than the one stored in VERSION_CODE.
     */
    public static boolean isUpgraded(Context context, BasePrefs prefs) {
        return getVersionCode(context) > prefs.getInt("VERSION_CODE", 0);
    }
}
