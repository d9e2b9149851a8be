/*
 * A single switch sorts each condition code into one of five icon groups, with a sixth icon for
 * any code not listed. Each case comment names the condition for its code. Cases fall through to
 * the return shared by their group, so moving a code to another icon only means moving its case
 * label.
 */
package com.talvivia.android.weatherlibrary.icon;

import com.norvaria.headlines.R;

/**
 * Maps Yahoo weather condition codes to condition icons.
 */
public class WeatherIconUtils {

    /**
     * Codes 0-47 fall into storm, snow, rain, cloudy or sunny; any other code (e.g. 3200, not
     * available) gives the unknown icon.
     */
    public static int getIconRes(int code) {
        // Every path returns a drawable resource id, so callers need no fallback of their own.
        switch (code) {
            case 0:  // tornado
            case 1:  // tropical storm
            case 2:  // hurricane
            case 3:  // severe thunderstorms
            case 4:  // thunderstorms
            case 37: // isolated thunderstorms
            case 38: // scattered thunderstorms
            case 39: // scattered thunderstorms
            case 45: // thundershowers
            case 47: // isolated thundershowers
                return R.drawable.weather_storm;
            case 5:  // mixed rain and snow
            case 6:  // mixed rain and sleet
            case 7:  // mixed snow and sleet
            case 13: // snow flurries
            case 14: // light snow showers
            case 15: // blowing snow
            case 16: // snow
            case 17: // hail
            case 18: // sleet
            // Cold shares the snow icon.
            case 25: // cold
            case 41: // heavy snow
            case 42: // scattered snow showers
            case 43: // heavy snow
            case 46: // snow showers
                return R.drawable.weather_snow;
            case 8:  // freezing drizzle
            case 9:  // drizzle
            case 10: // freezing rain
            case 11: // showers
            case 12: // showers
            case 35: // mixed rain and hail
            case 40: // scattered showers
                return R.drawable.weather_rain;
            // Dust, fog, haze, smoke and wind have no icon of their own and share the cloudy one.
            case 19: // dust
            case 20: // foggy
            case 21: // haze
            case 22: // smoky
            case 23: // blustery
            case 24: // windy
            case 26: // cloudy
            case 27: // mostly cloudy (night)
            case 28: // mostly cloudy (day)
            case 29: // partly cloudy (night)
            case 30: // partly cloudy (day)
            case 44: // partly cloudy
                return R.drawable.weather_cloudy;
            // Night and day variants share the sunny icon; no code gives a separate night icon.
            case 31: // clear (night)
            case 32: // sunny
            case 33: // fair (night)
            case 34: // fair (day)
            case 36: // hot
                return R.drawable.weather_sunny;
            // Negative numbers also land here.
            default:
                return R.drawable.weather_unknown;
        }
    }
}
