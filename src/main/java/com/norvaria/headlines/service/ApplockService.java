/*
 * Polls the foreground activity every 500 ms on a handler and opens ApplockScreenActivity when the
 * foreground package is in the locked list. onStartCommand reloads the unlock style and the
 * locked-package list, which the polling runnable reads. It also preloads both ads when anything
 * is locked and destroys them when nothing is. A ScreenStateHelper observer pauses polling when
 * the screen goes off and resumes it when the screen comes on. lastPackageName holds the most
 * recent non-locked or just-verified package, so a locked app that was already verified is not
 * prompted again.
 */
package com.norvaria.headlines.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.activity.applock.ApplockScreenActivity;
import com.norvaria.headlines.activity.applock.model.AppLockStore;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.ads.AppLockAd;
import com.norvaria.headlines.utils.ads.UpgradeAd;
import com.norvaria.headlines.ztui.WeakHandler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 应用锁服务
 *
 */
public class ApplockService extends Service implements Observer {

    public static final String TAG = ApplockService.class.getName();

    private ActivityManager activityManager;

    private ArrayList<String> lockedPackages = null;
    private PrefDao appPreferences;
    private AppLockStore lockedAppsStore;
    private Context context;
    private String lastPackageName = "";
    private LockerHandler handler;

    private int unlockStyle;

    /**
     * Every run reschedules itself 500 ms later whatever branch it takes, so the loop continues
     * until removeCallbacks is called. With the slide style, a run only reschedules.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (UnlockStyleUtils.isSlideStyle(unlockStyle)) {
                Logger.debug(TAG, "password style is slide...");
            } else {
                Logger.debug(TAG, "service is running...");
                String packageName = null;
                ComponentName top =
                        ForegroundAppUtils.getTopActivity(context, activityManager);

                if (top != null) {
                    packageName = top.getPackageName();
                    Logger.debug(TAG, "===========packageName=======:" + packageName);
                } else {
                    Logger.debug(TAG, "getTopActivity Error!");
                }

                // A null top leaves packageName null, which goes to the else branch and resets
                // lastPackageName. Example with locked [a, b]: after verification sets
                // lastPackageName to "a", "a" is not prompted. Switching straight to "b" prompts,
                // because "b" differs from "a". Going through a non-locked "c" first sets
                // lastPackageName to "c", so returning to "a" prompts again.
                if (lockedPackages != null && lockedPackages.contains(packageName)) {
                    if (!packageName.equals(lastPackageName)) {
                        Intent intent = new Intent(getApplicationContext(), ApplockScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("EXTRA_PACKAGENAME", packageName);
                        startActivity(intent);
                    }
                } else {
                    lastPackageName = packageName;
                }
            }

            handler.postDelayed(checkRunnable, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        appPreferences = PrefDao.getInstance(LockerApplication.getInstance());
        lockedAppsStore = AppLockStore.getInstance(LockerApplication.getInstance());
        handler = new LockerHandler(this);
        // Polling begins before onStartCommand fills lockedPackages. Until then the null check
        // means a run only updates lastPackageName.
        handler.postDelayed(checkRunnable, 500);
        ScreenStateHelper.getInstance(this).addObserver(this);
        appLockAd = AppLockAd.getInstance(this);
        upgradeAd = UpgradeAd.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getStringExtra("APPLOCK_VERIFY_PACKAGE"))) {
                lastPackageName = intent.getStringExtra("APPLOCK_VERIFY_PACKAGE");
            }
        }

        unlockStyle = appPreferences.getInt("UNLOCK_STYLE");
        lockedPackages = lockedAppsStore.getLockedPackages();

        if (lockedPackages != null && lockedPackages.size() > 0) {
            if (appLockAd.getAd() == null) {
                appLockAd.loadAd();
            }
            if (upgradeAd.getAd() == null) {
                upgradeAd.loadAd();
            }
        } else {
            appLockAd.destroy();
            upgradeAd.destroy();
        }
        // START_STICKY makes the system recreate the service after it is killed. The recreated
        // start may carry a null intent, which the check at the top of this method handles.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Removing the pending callback breaks the self-rescheduling loop. The handler is then
            // nulled, so a later update call throws inside its try and the throw is ignored.
            handler.removeCallbacks(checkRunnable);
            handler = null;
        }
        ScreenStateHelper.getInstance(this).deleteObserver(this);
        if (appLockAd != null) {
            appLockAd.destroy();
        }
        if (upgradeAd != null) {
            upgradeAd.destroy();
        }
    }

    /**
     * These are static so that other components can reach the ad instances. onCreate assigns them,
     * and onDestroy destroys them without nulling them.
     */
    public static AppLockAd appLockAd;
    public static UpgradeAd upgradeAd;

    @Override
    public void update(Observable observable, Object data) {
        try {
            // data is expected to be the screen-on Boolean. A null or non-Boolean value throws
            // here, and the catch silently ignores it.
            boolean screenOn = (boolean) data;
            if (screenOn) {
                handler.postDelayed(checkRunnable, 500);
            } else {
                handler.removeCallbacks(checkRunnable);
            }
        } catch (Exception e) {

        }
    }

    public class LockerHandler extends WeakHandler {

        public LockerHandler(Object owner) {
            super(owner);
        }

        @Override
        protected void handleOwnerMessage(Object o, Message msg) {

        }
    }
}
