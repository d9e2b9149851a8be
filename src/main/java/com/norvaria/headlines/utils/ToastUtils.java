/*
 * Throttles toasts app-wide to at most one every 3 seconds, with every overload sharing one
 * timestamp. Requests inside the window are dropped, not queued, and the enabled flag turns all of
 * them off.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * When false, every request is dropped and lastToastTime is not updated.
     */
    public static boolean enabled = true;
    /**
     * Starts at 0, so the first toast after process start always shows.
     */
    private static long lastToastTime;

    public static void showToast(Context context, CharSequence text) {
        showToastInternal(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToastInternal(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToastInternal(context, text, Toast.LENGTH_LONG);
    }

    private static void showToastInternal(Context context, CharSequence text, int duration) {
        long currentTime = System.currentTimeMillis();
        if (enabled) {
            // Strictly greater than 3000 ms. Example: last toast at 10000, so a call at 13000 is
            // dropped and one at 13001 shows. The timestamp moves only when a toast shows, so
            // dropped calls do not extend the window.
            if (currentTime - lastToastTime > 3000) {
                lastToastTime = currentTime;
                Toast.makeText(context, text, duration).show();
            }
        }
    }

    /**
     * Same rule for resource ids; because it shares lastToastTime, mixing text and resource
     * overloads is still throttled together.
     */
    private static void showToastInternal(Context context, int resId, int duration) {
        long currentTime = System.currentTimeMillis();
        if (enabled) {
            if (currentTime - lastToastTime > 3000) {
                lastToastTime = currentTime;
                Toast.makeText(context, resId, duration).show();
            }
        }
    }
}
