/*
 * Every tag is "AdSdk." followed by the class's simple name, so SDK output can be filtered by that
 * prefix; messages go to android.util.Log at info, warning or debug level.
 */
package com.dorlelor.adsdk.core;

import android.util.Log;

/**
 * Logging for the SDK. Messages may be null (an exception's message), and are logged as "null".
 */
public class LogUtils {

    public static String getTag(Class<?> cls) {
        return "AdSdk." + cls.getSimpleName();
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
