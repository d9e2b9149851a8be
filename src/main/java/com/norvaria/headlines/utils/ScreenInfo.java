/*
 * One eagerly created instance holds public, mutable screen measurements. Every field stays 0 or
 * false until something assigns it, and getInstance always returns the same object.
 */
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
    /** Whether the phone shows an on-screen navigation bar, and its height in px. */
    public boolean hasNavigationBar;
    public int navigationBarHeight;
    /** The key size of the picture keypads at scale 1, in px. */
    public int unitSize;
    /** The side, in px, of a key picture cut by CropPictureActivity. */
    public int cropImageSize;

    public static ScreenInfo getInstance() {
        return instance;
    }
}
