/*
 * Opens the named file with getSharedPreferences in private mode on every call and reads or writes
 * a single key, giving defValue when the key is absent. Writes use apply, which changes the
 * in-memory values at once and saves to disk in the background, so a read straight after a put
 * already sees the new value.
 */
package com.talvivia.android.libs.activateservice;

import android.content.Context;

/**
 * Reads and writes single values in a named preferences file, e.g.
 * putString(ctx, "used_source_history", "used_source_history_item0", "us").
 */
public class SharedPrefsUtils {

    public static int getInt(Context context, String file, String key, int defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
