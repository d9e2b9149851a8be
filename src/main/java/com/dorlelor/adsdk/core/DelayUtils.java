/*
 * Thin wrapper over one private SharedPreferences file; putLong uses apply, so the disk write
 * happens in the background while getLong in the same process sees the value at once.
 */
package com.dorlelor.adsdk.core;

import android.content.Context;

/**
 * Delays sent by the config server, kept in the SDK's preferences so they outlive the process.
 */
public class DelayUtils {
    private static final String PREFS_NAME = "adsdk_delays";

    public static long getLong(Context context, String key, long defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
