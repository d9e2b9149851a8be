package com.norvaria.headlines.utils;

/**
 * The screen's metrics, filled by LockerUtils.saveScreenMetrics.
 */
public class ScreenInfo {
    private static final ScreenInfo instance = new ScreenInfo();

    public int screenWidth;
    public int screenHeight;
    public int statusBarHeight;
    public float density;
    public boolean hasBottomInset;
    public int bottomInset;

    public static ScreenInfo getInstance() {
        return instance;
    }
}
