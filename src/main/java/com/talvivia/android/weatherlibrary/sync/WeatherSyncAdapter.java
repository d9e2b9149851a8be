/*
 * Fetches the current weather for the newest city row and appends the answer as a forecast row
 * when the framework runs a sync. onPerformSync reads the city's woeid through the provider
 * client, then queues a Volley request. It blocks the sync thread on the request's future and
 * inserts the body as a new row. syncImmediately lets other code request such a sync for the
 * account named by AccountSyncHelper.
 */
package com.talvivia.android.weatherlibrary.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetches the current weather of the chosen city (the newest city row) from the weather server
 * and stores the answer as a new forecast row. Without a city there is nothing to fetch.
 */
public class WeatherSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "WeatherSyncAdapter";

    /**
     * The weather server; woeid names the city, u=f asks for Fahrenheit, the unit the forecast
     * table keeps.
     */
    public static final String FORECAST_URL = "https://api.weather.example/v1/forecast?woeid=%s&u=f";

    /**
     * Upper bound on how long the sync thread blocks on the answer before the fetch counts as an
     * I/O error.
     */
    private static final long FETCH_TIMEOUT_SECONDS = 30;

    public WeatherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        String woeid;
        try {
            // Sorting by _ID descending and taking the first row picks the newest city; only the
            // woeid column is read.
            Cursor cursor = provider.query(CityEntry.CONTENT_URI, new String[]{CityEntry.COLUMN_WOEID},
                    null, null, CityEntry._ID + " DESC");
            if (cursor == null) {
                // A missing cursor or an empty city table ends the sync with nothing recorded in
                // syncResult, so the framework sees success and does not retry.
                return;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return;
                }
                woeid = cursor.getString(0);
            } finally {
                cursor.close();
            }
        } catch (RemoteException e) {
            // A failing provider call across processes is reported as a database error rather than
            // an I/O error.
            syncResult.databaseError = true;
            return;
        }

        // The answer comes through the app's Volley queue, which also points the host at the
        // configured server. The sync thread waits for it, so a failed fetch counts as an I/O
        // error and the sync framework tries again later.
        RequestFuture<String> future = RequestFuture.newFuture();
        // The woeid goes into the %s as plain text. The future serves as both the success and the
        // error listener, so get either returns the body or throws ExecutionException.
        StringRequest request = new StringRequest(String.format(FORECAST_URL, woeid), future, future);
        // With caching off, every sync reaches the server instead of reusing an earlier answer.
        request.setShouldCache(false);
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
        try {
            ContentValues values = new ContentValues();
            values.put(ForecastEntry.COLUMN_JSON, future.get(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            // Each success adds a new row rather than replacing one, and readers pick the highest
            // _ID, so the table grows by one row with every successful sync.
            provider.insert(ForecastEntry.CONTENT_URI, values);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.w(TAG, "weather fetch failed: " + e);
            syncResult.stats.numIoExceptions++;
        } catch (RemoteException e) {
            syncResult.databaseError = true;
        }
    }

    /**
     * Asks the sync framework to sync the weather account now, e.g. after a city was chosen.
     */
    public static void syncImmediately() {
        Bundle extras = new Bundle();
        // A manual, expedited request asks the framework to run the sync now instead of waiting
        // for its schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(AccountSyncHelper.ACCOUNT_NAME, AccountSyncHelper.ACCOUNT_TYPE),
                AccountSyncHelper.AUTHORITY, extras);
    }
}
