/*
 * Two paths lead to the calculator: the static launch with a mode only broadcasts a request to the
 * app's own receivers, while the launch with a package name starts the app itself and remembers
 * that package in AppConstants for later calls. The singleton runs a repeating check on the main
 * thread: open schedules returnChecker, which broadcasts CALCULATOR_RETURN_LOCKER and reposts
 * itself every interval milliseconds until close removes it. returnChecker reads the context and
 * interval that open sets, so open must come before the first run.
 */
package com.norvaria.headlines.utils.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norvaria.headlines.utils.AppConstants;

/**
 * Opens the calculator from the lock screen. While the calculator is open over the password, it
 * broadcasts CALCULATOR_RETURN_LOCKER at each check, and the lock screen comes back when the
 * calculator is no longer in the foreground.
 */
public class CalculatorLauncher {

    private static CalculatorLauncher instance;

    /**
     * A main-looper handler, so every run of returnChecker happens on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Context context;

    private long interval;

    public static synchronized CalculatorLauncher getInstance() {
        if (instance == null) {
            instance = new CalculatorLauncher();
        }
        return instance;
    }

    /**
     * asks the lock screen to open the calculator: 1 after the password, 2 over it.
     */
    public static void launch(Context context, int mode, String packageName) {
        Intent intent = new Intent("com.norvaria.headlines.action.OPEN_CALCULATOR");
        intent.putExtra("EXTRA_OPEN_CALCULATOR", mode);
        intent.putExtra("EXTRA_CALCULATOR_PKGNEMA", packageName);
        // Limits the broadcast to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * starts the calculator app.
     */
    public static void launch(Context context, String packageName) {
        if (packageName == null) {
            // A null package falls back to the last package that was launched successfully.
            packageName = AppConstants.calculatorPackage;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Saved only after startActivity, so a package that has no launch intent is never
            // remembered.
            AppConstants.calculatorPackage = packageName;
        }
    }

    /**
     * starts the checks, one each interval milliseconds.
     */
    public void open(Context context, int interval) {
        this.context = context.getApplicationContext();
        this.interval = interval;
        // Removing first keeps only one chain of checks alive when open is called twice.
        handler.removeCallbacks(returnChecker);
        handler.postDelayed(returnChecker, interval);
    }

    public void close(Context context) {
        handler.removeCallbacks(returnChecker);
    }

    private Runnable returnChecker = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.norvaria.headlines.action.CALCULATOR_RETURN_LOCKER");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            // Reposts itself, so the checks go on until close removes the callback.
            handler.postDelayed(this, interval);
        }
    };
}
