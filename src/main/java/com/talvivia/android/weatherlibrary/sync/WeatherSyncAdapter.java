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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.ForecastEntry;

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

    public WeatherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        String woeid;
        try {
            Cursor cursor = provider.query(CityEntry.CONTENT_URI, new String[]{CityEntry.COLUMN_WOEID},
                    null, null, CityEntry._ID + " DESC");
            if (cursor == null) {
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
            syncResult.databaseError = true;
            return;
        }

        // The answer comes through the app's Volley queue, which also points the host at the
        // configured server; the row is written when it arrives.
        final ContentResolver resolver = getContext().getContentResolver();
        StringRequest request = new StringRequest(String.format(FORECAST_URL, woeid), new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                ContentValues values = new ContentValues();
                values.put(ForecastEntry.COLUMN_JSON, json);
                resolver.insert(ForecastEntry.CONTENT_URI, values);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "weather fetch failed: " + error);
            }
        });
        request.setShouldCache(false);
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    /**
     * Asks the sync framework to sync the weather account now, e.g. after a city was chosen.
     */
    public static void syncImmediately() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(new Account(AccountSyncHelper.ACCOUNT_NAME, AccountSyncHelper.ACCOUNT_TYPE),
                AccountSyncHelper.AUTHORITY, extras);
    }
}
