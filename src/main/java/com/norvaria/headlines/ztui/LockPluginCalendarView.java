/*
 * Shows a clock, today's date and the current weather icon and temperature in one colour. Weather
 * is read from the forecast content provider on inflation and again whenever the observer reports
 * a change, until detachment. Each reading is also written into the shared UnlockSettings
 * instance. The text colour is loaded from a stored preference on every attach, and setTextColor
 * can override it for the current view without storing it.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvivia.android.weatherlibrary.icon.WeatherIconUtils;
import com.talvivia.android.weatherlibrary.sync.weather.WeatherContract;
import com.talvivia.android.weatherviewlibrary.bean.Condition;
import com.talvivia.android.weatherviewlibrary.bean.Item;
import com.talvivia.android.weatherviewlibrary.bean.Results;
import com.talvivia.android.weatherviewlibrary.bean.YahooWeather;
import com.talvivia.android.weatherviewlibrary.util.TemperatureUtils;
import com.talvivia.android.weatherviewlibrary.util.WeatherDataUtils;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.LockerUtils;

public class LockPluginCalendarView extends RelativeLayout {

    /**
     * Handler() binds to the looper of the thread that creates the view, so onChange and the view
     * updates in refreshWeather run on that thread.
     */
    private ContentObserver weatherObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            refreshWeather();
        }
    };

    private Context context;
    private BasePrefs settings;

    private int textColor;
    private DigitalClock clockView;
    private TextView dateText;
    private ImageView weatherIcon;
    private TextView tempText;
    private UnlockSettings weatherState;

    public LockPluginCalendarView(Context context) {
        this(context, null);
    }

    public LockPluginCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        settings = new BasePrefs(this.context);
        weatherState = UnlockSettings.getInstance(this.context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        clockView = findViewById(R.id.plugin_calendar_time);
        // The clock is set up as soon as it is found, before any colour or refresh call reaches
        // it.
        clockView.init();
        dateText = findViewById(R.id.plugin_calendar_date);

        weatherIcon = findViewById(R.id.weather_condition);
        tempText = findViewById(R.id.weather_temperature);

        // 当前天气
        refreshWeather();

        // Only the exact forecast URI is observed, since notifyForDescendants is false, so changes
        // under child URIs do not trigger a refresh.
        getContext().getContentResolver().registerContentObserver(
                WeatherContract.ForecastEntry.CONTENT_URI, false, weatherObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each lock screen is inflated anew, so a detached view is done with the forecast rows.
        getContext().getContentResolver().unregisterContentObserver(weatherObserver);
    }

    private void refreshWeather() {
        // Each level of the result is checked for null, and a missing level leaves the earlier
        // icon and text in place.
        YahooWeather weather = WeatherDataUtils.getWeather(getContext().getContentResolver());
        if (weather != null) {
            Results result = weather.getQuery().getResults();
            if (result != null) {
                Item item = result.getChannel().getItem();
                if (item != null) {
                    Condition condition = item.getCondition();
                    int type = settings.getInt("WEATHER_UNIT", 0);
                    // A stored WEATHER_UNIT of 1 maps to unit 2 for formatting; any other value,
                    // including the default 0, maps to unit 1.
                    int unit = type == 1 ? 2 : 1;
                    weatherState.labelText = TemperatureUtils.formatTemperature(condition.getTemp(), unit);
                    // The condition code must be numeric text, or Integer.parseInt throws
                    // NumberFormatException.
                    weatherState.weatherErrorIconRes = WeatherIconUtils.getIconRes(Integer.parseInt(condition.getCode()));
                    tempText.setText(weatherState.labelText);
                    weatherIcon.setImageResource(weatherState.weatherErrorIconRes);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyColors();
    }

    private void applyColors() {
        // Falls back to the plugin_calendar_color resource when no colour is stored, and the date
        // is reformatted so it is current on each attach.
        textColor = settings.getInt("PLUGIN_CALENDAR_COLOR",
                context.getResources().getColor(R.color.plugin_calendar_color));
        // calendar
        dateText.setText(LockerUtils.getFormattedDate(context));
        dateText.setTextColor(textColor);
        tempText.setTextColor(textColor);
        // clock
        clockView.applyColor(textColor);
    }

    /**
     * Applies the colour to clock, date and temperature but leaves the stored preference alone, so
     * the next attach reverts to it.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // clock
        clockView.applyColor(textColor);
        // calendar
        dateText.setText(LockerUtils.getFormattedDate(context));
        dateText.setTextColor(textColor);

        tempText.setTextColor(textColor);
    }

    public void refreshClock() {
        clockView.refreshTime();
    }
}
