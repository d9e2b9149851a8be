/*
 * Passes each message straight to android.util.Log at debug, info or error priority, so callers
 * choose both the tag and the level.
 */
package com.norvaria.headlines.utils;

import android.util.Log;

/**
 * The app's log, under the caller's tag.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
