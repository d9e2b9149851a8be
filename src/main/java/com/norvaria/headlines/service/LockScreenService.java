package com.norvaria.headlines.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Keeps the lock screen running: started at app start, boot and update.
 */
public class LockScreenService extends Service {
    /** Packages whose notifications count as messages; NotificationCacheManager fills it. */
    public static ArrayList<String> messagingApps = new ArrayList<String>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
