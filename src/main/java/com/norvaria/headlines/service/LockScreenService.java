package com.norvaria.headlines.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.plugin.notification.cache.NotificationCacheManager;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.ConfigUpdater;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;

import java.util.ArrayList;

/**
 * Keeps the lock screen running: started at app start, boot and update. It owns the lock screen
 * manager (which shows the lock screen when the screen goes off), its broadcast receivers, the
 * alarms of the news, memory and configuration checks and, when STATUS_BAR_NOTIFY is on, the
 * ongoing notification that keeps it in the foreground.
 */
public class LockScreenService extends Service {
    /** Packages whose notifications count as messages; NotificationCacheManager fills it. */
    public static ArrayList<String> messagingApps = new ArrayList<String>();

    private static final String TAG = "LockScreenService";

    /** the id of the ongoing notification. */
    private static final int STATUS_BAR_NOTIFICATION = 1000;

    /** the latest news is checked every 6 hours. */
    private static final long NEWS_INTERVAL = 6 * 3600000L;

    /** the memory use is checked every hour. */
    private static final long MEMORY_INTERVAL = 3600000L;

    private LockScreenManager lockScreenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenManager = LockScreenManager.getInstance(getApplicationContext());
        lockScreenManager.registerReceivers();
        LockerApplication.bitmapHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationCacheManager.getInstance(getApplicationContext()).loadPackageNames(messagingApps);
                } catch (Exception e) {
                    Logger.debug(TAG, "" + e.getMessage());
                }
            }
        });
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + NEWS_INTERVAL, NEWS_INTERVAL,
                createAlarmIntent("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE"));
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + MEMORY_INTERVAL, MEMORY_INTERVAL,
                createAlarmIntent("com.norvaria.headlines.action.CHECK_MEMORY_USAGE"));
        ConfigUpdater.scheduleConfigUpdate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started by the boot receiver: lock at once, as the screen was off before the shutdown
        if (intent != null && intent.hasExtra("com.norvaria.headlines.action.REBOOT_LOCK")) {
            lockScreenManager.showLockScreen();
        }
        if (new AppPrefs(this).getBoolean("STATUS_BAR_NOTIFY", true)) {
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startForeground(STATUS_BAR_NOTIFICATION, LockerUtils.buildNotification(this,
                    getString(R.string.app_name), getString(R.string.lock_service_running), contentIntent));
        } else {
            stopForeground(true);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        lockScreenManager.releaseReceivers();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(createAlarmIntent("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE"));
        am.cancel(createAlarmIntent("com.norvaria.headlines.action.CHECK_MEMORY_USAGE"));
        stopForeground(true);
        super.onDestroy();
    }

    private PendingIntent createAlarmIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
