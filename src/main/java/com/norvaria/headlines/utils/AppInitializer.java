/*
 * Runs the start-up steps once the application exists: init first records the display's metrics in
 * ScreenInfo, then prepares the shared request queue, and later helpers read both.
 */
package com.norvaria.headlines.utils;

import android.app.Application;

/**
 * Sets up the app-wide helpers once, when the application starts.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Application application) {
        LockerUtils.saveScreenMetrics(application);
        RequestQueueHolder.getInstance().initRequestQueue();
    }
}
