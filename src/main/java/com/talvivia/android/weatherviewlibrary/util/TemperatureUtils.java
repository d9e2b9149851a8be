package com.talvivia.android.weatherviewlibrary.util;

public class TemperatureUtils {
    public static double fahrenheitToCelsius(double f) {
        // Rounds to a whole degree, e.g. 100°F gives (68 * 5) / 9 = 37.78, which becomes 38.0.
        return Math.round(((f - 32) * 5) / 9);
    }

    /**
     * The input is read as Fahrenheit. Mode 1 converts it to Celsius and needs a numeric string.
     * Mode 2 echoes it unchanged. Any other mode returns "".
     */
    public static String formatTemperature(String temperatureC, int temperatureMode) {
        StringBuilder builder = new StringBuilder();
        switch (temperatureMode) {
            case 1:
                builder.append((int) fahrenheitToCelsius(Double.valueOf(temperatureC))).append("°C");
                break;
            case 2:
                builder.append(temperatureC).append("°F");
                break;
        }

        return builder.toString();
    }
}
