/*
 * A process-wide singleton that forwards events and screen sessions to MobclickAgent, plus a
 * helper that opens a feedback mail in Gmail. getInstance keeps only the application context, so
 * holding the instance does not keep an activity alive.
 */
package com.norvaria.headlines.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.AppInfo;

import com.umeng.analytics.MobclickAgent;

/**
 * Reports the app's events to the analytics service.
 */
public class StatsManager {
    private static StatsManager instance;

    /**
     * Holds the application context from the first getInstance call. Contexts passed to later
     * calls are ignored.
     */
    protected Context context;

    public static synchronized StatsManager getInstance(Context context) {
        // synchronized ensures the instance is created only once across threads.
        if (instance == null) {
            instance = new StatsManager();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void logEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    /** Opens a Gmail draft to support with the version and the device in it. */
    public void sendGmailFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // setPackage limits the intent to Gmail, so startActivity throws ActivityNotFoundException
        // when Gmail is not installed.
        intent.setPackage("com.google.android.gm");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, AppInfo.getVersionName(context)));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_message, Build.MODEL, Build.VERSION.RELEASE));
        // NEW_TASK lets a context that is not an activity start the mail screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // about/update part: the members AnalyticsTracker overrides and UpdateActivity calls

    /** Reports an event; AnalyticsTracker also sends it to AppsFlyer. */
    public void trackEvent(String eventName) {
        logEvent(eventName);
    }

    /** Starts the analytics session of a screen coming to the front. */
    public void onActivityResumed(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    /** Ends the analytics session of a screen leaving the front. */
    public void onActivityPaused(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    /** Reports the app id an update or install screen was opened for. */
    public static void recordAppId(Context context, String appId) {
        // Static, so it can be called without getInstance. The app id is sent as the event's
        // label.
        MobclickAgent.onEvent(context, "app_id", appId);
    }

    // core1: the lock window and its manager

    /** Starts an analytics session of the screen. */
    public void onResume(Context context) {
        // Takes any Context, unlike onActivityResumed, though both end in MobclickAgent.onResume.
        MobclickAgent.onResume(context);
    }

    /** Ends the analytics session of the screen. */
    public void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
}
