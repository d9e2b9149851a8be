/*
 * All state is static: one KeyguardLock, the application context and a main-thread handler are
 * shared by every caller. releaseKeyguard disables the system keyguard and starts clockChecker,
 * which looks at the foreground package every second; while that package still passes
 * shouldReleaseKeyguard it reschedules, otherwise it broadcasts CLOCK_RETURN_LOCKER once and
 * stops. reenableKeyguard cancels the check, re-enables the keyguard and drops the lock, so the
 * next release creates a fresh one.
 */
package com.norvaria.headlines.utils.helper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norvaria.headlines.utils.LockerUtils;

/**
 * Lets an alarm clock that wakes the screen show above the locks: the lock screen is hidden and
 * the system keyguard switched off while the clock is in the foreground. When the clock has
 * gone, CLOCK_RETURN_LOCKER is broadcast and the lock screen puts both back.
 */
public class KeyguardHelper {

    private static final String TAG = "KeyguardHelper";

    /**
     * Null until the first release, and null again after reenableKeyguard or a SecurityException.
     */
    private static KeyguardManager.KeyguardLock keyguardLock;

    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by releaseKeyguard; clockChecker reads it, so the check must not run before a release.
     */
    private static Context appContext;

    /**
     * true for the alarm clock apps.
     */
    public static boolean shouldReleaseKeyguard(String packageName) {
        if (packageName == null) {
            return false;
        }
        // Matched in lower case: "com.android.deskclock" passes by contains, a package ending in
        // ".clock" by endsWith, while "com.x.clockwidget" passes none of the tests.
        String name = packageName.toLowerCase();
        return name.contains("deskclock") || name.contains("alarmclock") || name.endsWith(".clock")
                || name.contains(".clock.");
    }

    /**
     * switches the system keyguard off and watches for the clock to leave the foreground.
     */
    @SuppressWarnings("deprecation")
    public static void releaseKeyguard(Context context) {
        appContext = context.getApplicationContext();
        try {
            // Reuses the lock from an earlier release, so repeated releases do not create extra
            // locks.
            if (keyguardLock == null) {
                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock(TAG);
            }
            keyguardLock.disableKeyguard();
        } catch (SecurityException e) {
            // Without permission the lock is dropped, but the clock check below still starts.
            keyguardLock = null;
        }
        // Removing first keeps only one check chain running.
        handler.removeCallbacks(clockChecker);
        handler.postDelayed(clockChecker, 1000);
    }

    /**
     * switches the system keyguard back on.
     */
    @SuppressWarnings("deprecation")
    public static void reenableKeyguard(Context context) {
        handler.removeCallbacks(clockChecker);
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            // Cleared so the next release creates a new lock.
            keyguardLock = null;
        }
    }

    private static Runnable clockChecker = new Runnable() {
        @Override
        public void run() {
            // The first check runs one second after the release.
            if (shouldReleaseKeyguard(LockerUtils.getForegroundPackage(appContext))) {
                handler.postDelayed(this, 1000);
            } else {
                // Once the foreground is no longer a clock, one broadcast is sent and the chain
                // ends without reposting.
                Intent intent = new Intent("com.norvaria.headlines.action.CLOCK_RETURN_LOCKER");
                intent.setPackage(appContext.getPackageName());
                appContext.sendBroadcast(intent);
            }
        }
    };
}
