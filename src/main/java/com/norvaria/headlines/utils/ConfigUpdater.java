/*
 * Fetches a remote configuration, saves it, and, when both the configuration and a local
 * preference allow, prefetches the newest wallpapers and lock styles so the app can announce new
 * content. requestConfiguration builds the query URL and queues a GET on the shared Volley queue.
 * When the response parses, it saves a PromoConfig and then may start cacheWallpapers and
 * cacheLockStyles. Each cache method stores the first three preview URLs in AppPrefs. It
 * broadcasts SHOW_APP_MESSAGE only when the first URL differs from a previously stored non-empty
 * one, so the very first fetch never announces anything. scheduleConfigUpdate arms a repeating
 * alarm that broadcasts the update action.
 */
package com.norvaria.headlines.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.activity.lockstyle.online.PatternListLoader;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleItem;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaperLoader;
import com.norvaria.headlines.config.PromoConfig;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdater {

    /**
     * Fills version code, device id and campaign into the template's placeholders with plain
     * string replacement, in that order.
     */
    private static String buildConfigUrl(Context context) {
        String url = "https://api.config.example/v0/lockheadlines/configuration?";
        try {
            // If a lookup throws, or returns null (String.replace rejects a null replacement), the
            // catch leaves url as the base address with no query parameters, so a request is still
            // made.
            url = "https://api.config.example/v0/lockheadlines/configuration?version_code={0}&device_id={1}&campaign={2}"
                    .replace("{0}", String.valueOf(NetworkUtils
                    .getVersionCode(context, context.getPackageName()))).replace("{1}", NetworkUtils
                    .getDeviceId(context)).replace("{2}", NetworkUtils.getCampaign(context));
        } catch (Exception e) {

        }
        return url;
    }

    /**
     * Fire-and-forget: network failures go to an empty error listener, so the previously saved
     * configuration simply stays in place.
     */
    public static void requestConfiguration(final Context context) {
        String url = buildConfigUrl(context);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body is ignored rather than parsed, which leaves the stored
                        // config untouched.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                PromoConfig promoConfig = new PromoConfig(json);
                                // Saved before the notice checks, so the new config is persisted
                                // even if a later cache step does nothing.
                                promoConfig.saveToPrefs(context);
                                // WALLPAPER_NOTIFY defaults to true when never set, and it gates
                                // both the wallpaper and the style prefetch, not just wallpapers.
                                boolean wallpaperNotify = new AppPrefs(context).getBoolean
                                        ("WALLPAPER_NOTIFY", true);
                                if (promoConfig.getWallpaperNotice() && wallpaperNotify) {
                                    cacheWallpapers(context);
                                }
                                if (promoConfig.getStyleNotice() && wallpaperNotify) {
                                    cacheLockStyles(context);
                                }
                            } catch (JSONException e) {
                                // On malformed JSON nothing is saved; the user sees the data guard
                                // tip instead.
                                LockerUtils.showDataGuardTip(context);
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Tagging with the class name lets all pending config requests be cancelled together
        // through the queue's tag-based cancel.
        request.setTag(ConfigUpdater.class.getName());
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    /**
     * One-shot load of page 1 of the first category; the loader is released on every callback
     * path, including success with a null list.
     */
    private static void cacheWallpapers(final Context context) {
        final WallPaperLoader loader = new WallPaperLoader(context, AppConstants.categories[0]);
        loader.setCallback(new WallPaperLoader.LoadCallback() {
            @Override
            public void onLoadSuccess(List<WallPaper> list) {
                if (list != null) {
                    try {
                        AppPrefs prefs = new AppPrefs(context);
                        // Read before the writes below, because the announcement decision compares
                        // the old first URL with the new one.
                        String previous = prefs.getString("LATEST_WALLPAPER_URL_ONE", "");
                        // All three gets come before any write, so a list shorter than three
                        // throws before prefs change and the catch below swallows it, leaving the
                        // old URLs in place.
                        WallPaper wallPaperOne = list.get(0);
                        WallPaper wallPaperTwo = list.get(1);
                        WallPaper wallPaperThree = list.get(2);
                        // Preview URL is the prefix plus a fixed size suffix, e.g. prefix
                        // ".../abc" becomes ".../abc_320x480.jpg".
                        String wallPaperUrlOne = wallPaperOne.urlPrefix + "_320x480.jpg";
                        prefs.putString("LATEST_WALLPAPER_URL_ONE", wallPaperUrlOne);
                        prefs.putString("LATEST_WALLPAPER_URL_TWO", wallPaperTwo.urlPrefix + "_320x480.jpg");
                        prefs.putString("LATEST_WALLPAPER_URL_THREE", wallPaperThree.urlPrefix +
                                "_320x480.jpg");
                        // The category goes to PrefDao, a separate store from AppPrefs, obtained
                        // from the application instance rather than the given context.
                        PrefDao prefDao = PrefDao.getInstance(LockerApplication.getInstance());
                        prefDao.putString("LATEST_WALLPAPER_CATEGORY", wallPaperOne.category);
                        // Example: previous "" on first run gives no broadcast; previous
                        // ".../a_320x480.jpg" and new ".../b_320x480.jpg" broadcasts message type
                        // 5; an unchanged first URL stays silent.
                        if (!TextUtils.isEmpty(previous) && !previous.equals(wallPaperUrlOne)) {
                            Intent intent = new Intent("com.norvaria.headlines.action.SHOW_APP_MESSAGE");
                            intent.putExtra("EXTRA_MESSAGE_TYPE", 5);
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {

                    }
                }
                loader.release();
            }

            @Override
            public void onLoadError() {
                loader.release();
            }

            @Override
            public void onLoadNoMore() {
                loader.release();
            }
        });
        loader.loadPage(1);
    }

    /**
     * Same pattern as cacheWallpapers but for lock styles: store three preview URLs, announce a
     * changed first one with message type 6, and detach the loader on every callback.
     */
    private static void cacheLockStyles(final Context context) {
        final PatternListLoader loader = new PatternListLoader(context);
        loader.setListener(new PatternListLoader.PatternListCallback() {
            @Override
            public void onLoaded(List<StyleItem> list) {
                if (list != null) {
                    try {
                        AppPrefs prefs = new AppPrefs(context);
                        String previous = prefs.getString
                                ("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_ONE", "");
                        // Needs at least three items; fewer throws here before any pref is written
                        // and the catch swallows it.
                        StyleItem styleOne = list.get(0);
                        StyleItem styleTwo = list.get(1);
                        StyleItem styleThree = list.get(2);
                        prefs.putString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_ONE", styleOne
                                .getPreview());
                        prefs.putString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_TWO", styleTwo
                                .getPreview());
                        prefs.putString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_THREE", styleThree
                                .getPreview());
                        // Compares the raw preview strings, with no suffix added, unlike the
                        // wallpaper path.
                        if (!TextUtils.isEmpty(previous) && !previous.equals(styleOne.getPreview
                                ())) {
                            Intent intent = new Intent("com.norvaria.headlines.action.SHOW_APP_MESSAGE");
                            intent.putExtra("EXTRA_MESSAGE_TYPE", 6);
                            context.sendBroadcast(intent);
                        }
                    } catch (Exception e) {

                    }
                }
                loader.detach();
            }

            @Override
            public void onError() {
                loader.detach();
            }

            @Override
            public void onEmpty() {
                loader.detach();
            }
        });
        loader.loadPreview();
    }

    /**
     * RTC does not wake a sleeping device, and a first trigger of the current time makes the first
     * update fire right away. Calling this again with the same PendingIntent replaces the existing
     * alarm rather than adding a second one.
     */
    public static void scheduleConfigUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // repeat every 4 hours
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    14400000L, createUpdatePendingIntent(context));
        }
    }

    /**
     * Request code 0 and an extra-free intent mean the action string alone identifies this
     * PendingIntent; FLAG_UPDATE_CURRENT reuses it across calls.
     */
    private static PendingIntent createUpdatePendingIntent(Context context) {
        Intent intent = new Intent("com.norvaria.headlines.action.UODATE_CONFIGURATION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
