/*
 * Lists the cities from a resource array; a tap stores that city through the weather content
 * provider, starts a sync, and closes the screen.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.talvivia.android.weatherlibrary.sync.WeatherSyncAdapter;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract.CityEntry;

/**
 * The weather city screen, opened from the lock screen's weather area while no city is set and
 * from the weather settings. The picked city becomes the newest city row and its weather is
 * synced at once.
 */
public class WeatherCityActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private String[] cityNames;
    private String[] cityWoeids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_city);
        cityNames = getResources().getStringArray(R.array.weather_city_names);
        // Parallel to cityNames: the same index gives a city's name and its woeid.
        cityWoeids = getResources().getStringArray(R.array.weather_city_woeids);
        ListView cityList = (ListView) findViewById(R.id.lv_weather_city);
        cityList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cityNames));
        cityList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentValues values = new ContentValues();
        values.put(CityEntry.COLUMN_WOEID, cityWoeids[position]);
        values.put(CityEntry.COLUMN_NAME, cityNames[position]);
        // Inserts a new row on every pick; no existing row is changed.
        getContentResolver().insert(CityEntry.CONTENT_URI, values);
        // The sync starts only after the insert, so it runs with the new city.
        WeatherSyncAdapter.syncImmediately();
        // Closing resumes the screen that opened this one, and WeatherSettingActivity rereads the
        // city in onResume.
        finish();
    }
}
