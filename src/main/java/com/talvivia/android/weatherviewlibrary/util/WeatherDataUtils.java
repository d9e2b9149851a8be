/*
 * Loads the newest stored forecast and turns its JSON text into the YahooWeather bean tree for the
 * overlay. The query sorts by _ID descending, so the first row holds the latest sync's answer. An
 * absent cursor, no rows or empty text give null.
 */
package com.talvivia.android.weatherviewlibrary.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry;
import com.talvivia.android.weatherviewlibrary.bean.YahooWeather;

public class WeatherDataUtils {

    /**
     * Reads the newest forecast row and parses its JSON. Returns null when the provider is absent,
     * has no row or the row holds no JSON.
     */
    public static YahooWeather getWeather(ContentResolver resolver) {
        Cursor cursor = resolver.query(ForecastEntry.CONTENT_URI, new String[]{ForecastEntry.COLUMN_JSON},
                null, null, ForecastEntry._ID + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String json = cursor.getString(0);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            // fastjson fills each nested bean through its setters. Levels missing from the text
            // stay null, and WeatherOverlay checks them one by one.
            return JSON.parseObject(json, YahooWeather.class);
        } finally {
            cursor.close();
        }
    }
}
