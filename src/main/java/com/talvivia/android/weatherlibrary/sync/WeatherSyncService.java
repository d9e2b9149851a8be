/*
 * Exposes one WeatherSyncAdapter, kept in a static field and shared by the whole process, as the
 * binder the sync framework binds to.
 */
package com.talvivia.android.weatherlibrary.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the weather sync adapter to the sync framework; one adapter serves the whole process.
 */
public class WeatherSyncService extends Service {
    private static final Object LOCK = new Object();
    private static WeatherSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The lock makes sure only one adapter is ever created, and the application context keeps
        // the static adapter from holding on to a destroyed service.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new WeatherSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
