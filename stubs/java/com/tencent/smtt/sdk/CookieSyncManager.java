package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Stand-in for Tencent X5's com.tencent.smtt.sdk.CookieSyncManager. X5 apps create it before their
 * first web view so cookies persist; the stand-in hands on to android.webkit.CookieSyncManager.
 */
public class CookieSyncManager {
    private static CookieSyncManager instance;

    private CookieSyncManager(Context context) {
        android.webkit.CookieSyncManager.createInstance(context);
    }

    public static synchronized CookieSyncManager createInstance(Context context) {
        if (instance == null) {
            instance = new CookieSyncManager(context.getApplicationContext());
        }
        return instance;
    }
}
