/*
 * Starts DetailBrowserActivity with the url and title as intent extras, after setting up the X5
 * cookie sync manager. The caller's context picks the mode: an activity gets a slide-in
 * transition, and any other context gets the window-mode extra and a new task.
 */
package com.talvivia.android.browserlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvaria.headlines.R;
import com.tencent.smtt.sdk.CookieSyncManager;

/**
 * Opens a page in DetailBrowserActivity. From an activity the browser is a normal screen; from
 * any other context (the lock screen) it opens in window mode, a window above the lock screen.
 */
public class BrowserLauncher {

    /**
     * Prepares the web view environment before the first page is shown.
     */
    public static void init(Context context) {
        CookieSyncManager.createInstance(context);
    }

    public static void open(Context context, String url, String title) {
        // init runs on every open, so callers need not call it first.
        init(context);
        Intent intent = new Intent(context, DetailBrowserActivity.class);
        intent.putExtra("nbt_libs_browser_extra_name_url", url);
        intent.putExtra("nbt_libs_browser_extra_name_title", title);
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.nbt_libs_browser_anim_in_from_right,
                    R.anim.nbt_libs_browser_anim_hold);
        } else {
            intent.putExtra("nbt_libs_browser_extra_name_init_window", true);
            // A context that is not an activity has no task for the new activity to join, so
            // startActivity needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
