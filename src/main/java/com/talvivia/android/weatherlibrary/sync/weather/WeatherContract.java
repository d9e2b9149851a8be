/*
 * Names the URIs, tables and columns shared by WeatherProvider, the sync adapter and the overlay
 * readers. Each entry's CONTENT_URI is the base content URI plus one path segment, and the
 * provider's matcher maps that path to the entry's TABLE_NAME.
 */
package com.talvivia.android.weatherlibrary.sync.weather;

import android.net.Uri;
import android.provider.BaseColumns;

import com.talvivia.android.weatherlibrary.sync.AccountSyncHelper;

/**
 * Tables and columns of the weather provider. The authority is the one the sync account syncs.
 */
public class WeatherContract {
    /**
     * Tied to the sync authority, so the provider, the sync adapter's provider client and
     * syncImmediately all name the same authority.
     */
    public static final String CONTENT_AUTHORITY = AccountSyncHelper.AUTHORITY;
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_FORECAST = "forecast";

    /**
     * One row per fetched forecast. The newest row (highest _ID) is the current weather.
     */
    public static final class ForecastEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FORECAST).build();

        public static final String TABLE_NAME = "forecast";

        /**
         * The whole Yahoo weather answer as JSON text:
         * {"query":{"results":{"channel":{"item":{"condition":{"code":"28","temp":"71",...}}}}}}.
         * Temperatures are in Fahrenheit.
         */
        public static final String COLUMN_JSON = "json";
    }

    public static final String PATH_CITY = "city";

    /**
     * The city the user chose; the forecast is synced for the newest row (highest _ID). No row
     * means no city is set.
     */
    public static final class CityEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CITY).build();

        public static final String TABLE_NAME = "city";

        /** Yahoo's WOEID of the city, as text. */
        public static final String COLUMN_WOEID = "woeid";

        /** The city's name as shown. */
        public static final String COLUMN_NAME = "name";
    }
}
