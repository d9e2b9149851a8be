/*
 * Turns a Fahrenheit temperature string into display text in either scale, rounding to whole
 * degrees for Celsius.
 */
package com.talvivia.android.weatherviewlibrary.util;

public class TemperatureUtils {
    public static double fahrenheitToCelsius(double fahrenheit) {
        // Rounds to the nearest whole degree: 100°F gives 68 × 5 / 9 = 37.78, which becomes 38.
        return Math.round(((fahrenheit - 32) * 5) / 9);
    }

    public static String formatTemperature(String temperatureF, int temperatureMode) {
        StringBuilder builder = new StringBuilder();
        // Mode 1 converts to Celsius, and Double.valueOf throws NumberFormatException for a
        // non-numeric string; mode 2 keeps the text as it is; any other mode returns an empty
        // string.
        switch (temperatureMode) {
            case 1:
                builder.append((int) fahrenheitToCelsius(Double.valueOf(temperatureF))).append("°C");
                break;
            case 2:
                builder.append(temperatureF).append("°F");
                break;
        }

        return builder.toString();
    }
}
