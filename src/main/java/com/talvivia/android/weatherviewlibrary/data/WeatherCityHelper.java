/*
 * Reads the chosen city's display name from the weather provider for the overlay. getCity queries
 * the city table newest first and returns the name from the first row. It turns an absent cursor,
 * no rows or an empty name into null, so callers test only one case.
 */
package com.talvivia.android.weatherviewlibrary.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;

public class WeatherCityHelper {

    /**
     * The name of the chosen city from the newest city row. Returns null when the provider is
     * absent, has no row or the row holds no name.
     */
    public static String getCity(ContentResolver resolver) {
        Cursor cursor = resolver.query(CityEntry.CONTENT_URI, new String[]{CityEntry.COLUMN_NAME},
                null, null, CityEntry._ID + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String name = cursor.getString(0);
            return TextUtils.isEmpty(name) ? null : name;
        } finally {
            // The finally block closes the cursor on every return path, including the early null
            // returns.
            cursor.close();
        }
    }
}
