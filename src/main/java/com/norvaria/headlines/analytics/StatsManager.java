package com.norvaria.headlines.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Reports the app's events to the analytics service.
 */
public class StatsManager {
    private static StatsManager instance;

    protected Context context;

    public static synchronized StatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatsManager();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }
}
