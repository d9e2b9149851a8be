/*
 * Builds the request URLs for the news API: one for a page of a category's content and one for a
 * country's category list. Both append the device id, the app version code and a campaign value.
 * The campaign is the known country code plus flag=0 when a code is given, otherwise the device
 * locale's country in lower case.
 */
package com.norvaria.headlines.news;

import android.content.Context;
import android.text.TextUtils;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.NetworkUtils;

public class NewsUrls {

    /**
     * Asks for 10 items. op, time and startItem (sent as viewed) go straight into the query, and
     * the country code comes from the stored preference rather than from a parameter.
     */
    public static String buildContentUrl(Context context, String category, int op, String time, int startItem) {
        AppPrefs prefs = new AppPrefs(LockerApplication.getInstance());
        String countryCode = prefs.getString("NEWS_CURRENT_COUNTRY_CODE", "");

        String deviceId = NetworkUtils.getDeviceId(context);
        int versionCode = NetworkUtils.getVersionCode(context, "com.norvaria.headlines");
        String campaign = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
        StringBuffer urlString = new StringBuffer();
        urlString.append("https://api.newsfeed.example/v0/");
        urlString.append("lockheadlines/news/content");

        urlString.append("?");
        urlString.append("size=");
        urlString.append(10);

        urlString.append("&");
        urlString.append("category=");
        urlString.append(category);

        urlString.append("&");
        urlString.append("op=");
        urlString.append(String.valueOf(op));

        urlString.append("&");
        urlString.append("time=");
        urlString.append(time);

        urlString.append("&");
        urlString.append("viewed=");
        urlString.append(startItem);

        urlString.append("&");
        urlString.append("device_id=");
        urlString.append(deviceId);

        urlString.append("&");
        urlString.append("version_code=");
        urlString.append(versionCode);

        // Example: with no stored code and a device locale country of FR the query ends with
        // campaign=fr and no flag; with a stored code it ends with campaign set to that code
        // followed by flag=0.
        if (TextUtils.isEmpty(countryCode)) {
            urlString.append("&");
            urlString.append("campaign=");
            urlString.append(campaign);
        } else {
            urlString.append("&");
            urlString.append("campaign=");
            urlString.append(countryCode);

            urlString.append("&");
            urlString.append("flag=");
            urlString.append(0);
        }

        return urlString.toString();
    }

    /**
     * Unlike buildContentUrl, this takes the country code from the territory argument, so an empty
     * territory falls back to the locale country.
     */
    public static String buildCategoryUrl(Context context, String territory) {
        StringBuffer urlString = new StringBuffer();
        urlString.append("https://api.newsfeed.example/v0/");
        urlString.append("lockheadlines/news/category");
        urlString.append(buildCategoryQuery(context, territory));
        return urlString.toString();
    }

    private static String buildCategoryQuery(Context context, String countryCode) {
        String deviceId = NetworkUtils.getDeviceId(context);
        int versionCode = NetworkUtils.getVersionCode(context, "com.norvaria.headlines");
        // Read from the configuration's locale on each call, so a locale change is reflected in
        // the next URL built.
        String campaign = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
        StringBuffer queryString = new StringBuffer();
        queryString.append("?");
        queryString.append("device_id=");
        queryString.append(deviceId);
        queryString.append("&");
        queryString.append("version_code=");
        queryString.append(versionCode);
        if (TextUtils.isEmpty(countryCode)) {
            queryString.append("&");
            queryString.append("campaign=");
            queryString.append(campaign);
        } else {
            queryString.append("&");
            queryString.append("campaign=");
            queryString.append(countryCode);

            queryString.append("&");
            queryString.append("flag=");
            queryString.append(0);
        }
        return queryString.toString();
    }
}
