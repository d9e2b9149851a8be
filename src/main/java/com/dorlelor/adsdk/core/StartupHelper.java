/*
 * init only initialises the app-wide Volley queue and logs the key and placement; no other SDK
 * state is set up here.
 */
package com.dorlelor.adsdk.core;

import android.content.Context;

import com.norvaria.headlines.utils.RequestQueueHolder;

/**
 * Run by every NativeAdManager: sets up the SDK's request queue before the first config fetch.
 */
public class StartupHelper {
    private static final String logTag = LogUtils.getTag(StartupHelper.class);

    public static void init(Context context, String appKey, String placementId) {
        RequestQueueHolder.getInstance().initRequestQueue();
        LogUtils.logInfo(logTag, "init app " + appKey + " placement " + placementId);
    }
}
