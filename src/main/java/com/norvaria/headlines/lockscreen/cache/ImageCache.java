package com.norvaria.headlines.lockscreen.cache;

/**
 * The current weather as the lock screen's weather message shows it: city, temperature and icon.
 */
public class ImageCache {
    private final String cityName;
    private final String temperature;
    private final int iconResId;

    public ImageCache(String cityName, String temperature, int iconResId) {
        this.cityName = cityName;
        this.temperature = temperature;
        this.iconResId = iconResId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTemperature() {
        return temperature;
    }

    public int getIconResId() {
        return iconResId;
    }
}
