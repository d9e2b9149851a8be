/*
 * A process-wide singleton that forwards each tracked event first to the superclass and then to
 * the AppsFlyer SDK, passing the event name again as the "af_param_1" value. getInstance creates
 * the single instance lazily under a lock and keeps only the application context, so holding it
 * never keeps an activity alive. The resume and pause callbacks do nothing.
 */
package com.norvaria.headlines.analytics;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker extends StatsManager {
	private static AnalyticsTracker instance;
	private static final Object lock = new Object();
	private AppsFlyerLib tracker;

	public static AnalyticsTracker getInstance(final Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new AnalyticsTracker(context);
			}
			return instance;
		}
	}

	private AnalyticsTracker(final Context context) {
		// The application context outlives any one activity, which matters because the instance
		// lives for the whole process.
		this.context = context.getApplicationContext();
		tracker = AppsFlyerLib.getInstance();
		tracker.setDebugLog(false);
	}

	@Override
	public void onActivityResumed(final Activity activity) {
	}

	@Override
	public void onActivityPaused(final Activity activity) {
	}

	@Override
	public void trackEvent(final String eventName) {
		super.trackEvent(eventName);
		// The SDK call needs the stored context, so the constructor must have set it first.
		if (tracker != null) {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_param_1", eventName);
			tracker.trackEvent(context, eventName, eventValue);
		}
	}
}
