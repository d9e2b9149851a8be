package com.norvaria.headlines.prefs;

import android.content.Context;

/**
 * The last battery state BatteryHelper saw (BATTERY_LEVEL, BATTERY_STATUS, PLUGGED_STATUS), for
 * the lock screen's battery views and the share banner.
 */
public class BatteryPrefs extends BasePrefs {
    private static BatteryPrefs instance;

    private BatteryPrefs(Context context) {
        super(context, "battery_prefs");
    }

    public static synchronized BatteryPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryPrefs(context.getApplicationContext());
        }
        return instance;
    }
}
