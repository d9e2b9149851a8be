/*
 * Reads facts about this install and the device from the package manager, the external storage
 * state and the configured locale; each method stands alone and none keeps state.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.norvaria.headlines.prefs.BasePrefs;

/**
 * Facts about the installed app.
 */
public class AppInfo {

    /**
     * Reads this package's own versionCode; 0 when the lookup fails, which isUpgraded then never
     * counts as newer than a stored value.
     */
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
        // Only compares and never writes VERSION_CODE, so it keeps answering true until that key
        // is updated. With nothing stored, the default 0 makes any positive version count, so a
        // first run reads as upgraded: installed 12 against stored 0 gives true, against stored 12
        // gives false.
        return getVersionCode(context) > prefs.getInt("VERSION_CODE", 0);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name when the lookup fails, so callers can show it without a null check.
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Feedback goes by LINE where LINE is the common messenger: Japan, Taiwan and Thailand.
     */
    public static boolean isLineFeedbackEnabled(Context context) {
        // Region of the configured locale, two upper-case letters; a locale without a region gives
        // "" and so false.
        String country = context.getResources().getConfiguration().locale.getCountry();
        return "JP".equals(country) || "TW".equals(country) || "TH".equals(country);
    }

    /**
     * Feedback goes by WeChat in mainland China.
     */
    public static boolean isWechatFeedbackEnabled(Context context) {
        return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Compares the language code only, so every region of that language counts.
     */
    public static boolean isChineseLanguage(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static boolean isEnglishLanguage(Context context) {
        return "en".equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
