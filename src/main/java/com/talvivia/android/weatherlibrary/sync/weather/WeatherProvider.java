/*
 * Stores forecasts and cities for the weather URIs in one SQLite database opened through
 * WeatherDbHelper. Every operation first maps the URI to a table with tableOf, so an unknown URI
 * throws IllegalArgumentException before the database is touched. Queries register the caller's
 * URI for change notices and successful writes send them, which is how open cursors learn of new
 * rows. Only whole-table URIs are matched; selection and sort order come from the caller.
 */
package com.talvivia.android.weatherlibrary.sync.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry;

/**
 * The weather provider: the forecast and city tables of WeatherContract in one SQLite database.
 * Every write notifies the table's CONTENT_URI, so the lock-screen observers re-read it.
 */
public class WeatherProvider extends ContentProvider {
    private static final int FORECAST = 100;
    private static final int CITY = 200;

    /**
     * NO_MATCH makes match return -1 for any other URI, and tableOf turns that into an exception.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_FORECAST, FORECAST);
        URI_MATCHER.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_CITY, CITY);
    }

    private WeatherDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; the first getReadableDatabase or
        // getWritableDatabase call creates or upgrades it.
        dbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the queried URI so the notifyChange calls in insert, update and
        // delete reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always a directory type, since only whole-table URIs are matched.
        return "vnd.android.cursor.dir/" + WeatherContract.CONTENT_AUTHORITY + "/" + tableOf(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(tableOf(uri), null, values);
        // SQLite insert returns -1 on failure, for example when a missing json value hits the NOT
        // NULL column. In that case nothing is notified and the caller gets null.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI carries the new row id; id 7 on the forecast URI gives that URI with /7
        // appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
        // Writes that change no rows send no notice, so observers do not re-read for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static String tableOf(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case FORECAST:
                return ForecastEntry.TABLE_NAME;
            case CITY:
                return CityEntry.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    static class WeatherDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "weather.db";
        private static final int DATABASE_VERSION = 1;

        WeatherDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT never reuses an id, even after deletes, which keeps the rule that the
            // highest _ID is the newest row.
            db.execSQL("CREATE TABLE " + ForecastEntry.TABLE_NAME + " ("
                    + ForecastEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ForecastEntry.COLUMN_JSON + " TEXT NOT NULL)");
            db.execSQL("CREATE TABLE " + CityEntry.TABLE_NAME + " ("
                    + CityEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + CityEntry.COLUMN_WOEID + " TEXT NOT NULL, "
                    + CityEntry.COLUMN_NAME + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Forecasts are fetched again and the city is chosen again.
            db.execSQL("DROP TABLE IF EXISTS " + ForecastEntry.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CityEntry.TABLE_NAME);
            // Recreates both tables with the same statements a fresh install uses, at the new
            // version.
            onCreate(db);
        }
    }
}
