/*
 * Shows the chosen city and the temperature unit. The unit is stored as soon as a radio button
 * changes. The city is changed on WeatherCityActivity and reread every time this screen resumes.
 */
package com.norvaria.headlines.activity.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.talvivia.android.weatherviewlibrary.data.WeatherCityHelper;

/**
 * The weather settings, opened from the weather window: the chosen city (changed on the city
 * screen) and the temperature unit the lock screen shows (WEATHER_UNIT, 0 = °C, 1 = °F).
 */
public class WeatherSettingActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private TextView cityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_setting);
        cityText = (TextView) findViewById(R.id.tv_weather_setting_city);
        findViewById(R.id.btn_weather_setting_city).setOnClickListener(this);
        RadioGroup unitGroup = (RadioGroup) findViewById(R.id.rg_weather_unit);
        // Any stored value other than 1 shows Celsius.
        unitGroup.check(preferences.getInt("WEATHER_UNIT", 0) == 1
                ? R.id.rb_weather_unit_fahrenheit : R.id.rb_weather_unit_celsius);
        // The listener is set after check, so the initial check does not store the unit again.
        unitGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The city may have been changed on the city screen this one opened.
        String city = WeatherCityHelper.getCity(getContentResolver());
        // The helper gives null when no city has been stored.
        if (city == null) {
            cityText.setText(R.string.weather_no_city);
        } else {
            cityText.setText(city);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the city button uses this listener, so the view is not checked.
        startActivity(new Intent(this, WeatherCityActivity.class));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        preferences.putInt("WEATHER_UNIT", checkedId == R.id.rb_weather_unit_fahrenheit ? 1 : 0);
    }
}
