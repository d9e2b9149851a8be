/*
 * isPackageInstalled asks PackageManager for the package's info and treats NameNotFoundException
 * as not installed.
 */
package com.dorlelor.adsdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Device checks. Also holds the one pending store fallback (timer and timerTask) that every
 * NativeAd click shares.
 */
public class DeviceUtils {
    /**
     * Static and public, so every ad reads and replaces the same pending fallback; assigning a new
     * task drops the reference to the previous one.
     */
    public static Timer timer;
    public static TimerTask timerTask;

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 requests no extra package data; any exception other than
            // NameNotFoundException propagates to the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
