/*
 * Static helpers used when building requests and screens. They cover device and version
 * identifiers, network state, a locale-derived campaign code, search URLs, in-app broadcasts,
 * coloured text, and time arithmetic. None of them keeps state; each reads from the passed Context
 * or from the system clock. The calendar helpers use Calendar.getInstance, so their results follow
 * the phone's default time zone.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Values the app's requests carry.
 */
public class NetworkUtils {

    /**
     * The device's Android id, sent as device_id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The version code of an installed package, or 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            // Flag 0 asks for the basic package info only, which is enough for versionCode.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The string resource as text drawn in the colour resource, e.g. for a dialog message. */
    public static CharSequence getColoredText(Context context, int textResId, int colorResId) {
        SpannableString text = new SpannableString(context.getString(textResId));
        // The span runs from 0 to length and is exclusive at both ends, so the whole message is
        // coloured but text added at its edges is not.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** Whether a network connection is up, so a request can be sent. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection at all, e.g. in airplane mode.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Sends the action inside the app, to the receivers registered with LocalBroadcastManager. */
    public static void sendBroadcast(Context context, String action) {
        // Only receivers in this process see the broadcast; receivers registered through
        // Context.registerReceiver do not.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /** The campaign sent with requests: the country of the current locale in lower case, e.g. "us". */
    public static String getCampaign(Context context) {
        // A locale without a country gives an empty campaign.
        return context.getResources().getConfiguration().locale.getCountry().toLowerCase();
    }

    // search
    /**
     * The search page for the query: the template (pref headlines_search_url) with its %s replaced
     * by the URL-encoded query.
     */
    public static String buildSearchUrl(String template, String query) {
        try {
            // Every %s is replaced, not only the first. E.g. a template ending in ?q=%s with the
            // query "a b" gives ?q=a+b, because URLEncoder encodes spaces as plus signs.
            return template.replace("%s", URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Only reached if UTF-8 is reported unsupported, in which case the query goes in
            // unencoded.
            return template.replace("%s", query);
        }
    }

    // core1: the lock window and its manager

    /** Whether more than an hour has passed since the time, in milliseconds. */
    public static boolean isTimeElapsed(long time) {
        // 3600000 ms is one hour; a time in the future gives a negative difference and returns
        // false.
        return System.currentTimeMillis() - time > 3600000L;
    }

    /** Whether the time is less than delay milliseconds ago (a delay of 0 never holds). */
    public static boolean isWithinDelay(long time, long delay) {
        // Also true for any time in the future, because the difference is then negative.
        return System.currentTimeMillis() - time < delay;
    }

    // couple timer
    /** The year of the time, in milliseconds, in the phone's time zone. */
    public static int getYear(long time) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(java.util.Calendar.YEAR);
    }

    /** The same day and time of day in the given year (29 February becomes 1 March in other years). */
    public static long setYear(long time, int year) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar is lenient by default, which is why 29 February rolls over to 1 March in a
        // non-leap year.
        calendar.set(java.util.Calendar.YEAR, year);
        return calendar.getTimeInMillis();
    }

    /** The same day at hour:minute, seconds and milliseconds 0. */
    public static long setTimeOfDay(long time, int hour, int minute) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that two results for the same day and minute
        // compare equal.
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
