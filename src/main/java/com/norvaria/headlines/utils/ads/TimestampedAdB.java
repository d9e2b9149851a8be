package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class TimestampedAdB extends BaseAdManager {

	private static TimestampedAdB instance = null;

	public static TimestampedAdB getInstance(Context ctx) {
		if (instance == null) {
			instance = new TimestampedAdB(ctx.getApplicationContext());
		}
		return instance;
	}

	private TimestampedAdB(Context context) {
		init(context);
	}

	public void loadAd() {
		// Records the request time in startTime before asking for slot E.
		appConfig.startTime = System.currentTimeMillis();
		loadAd("YOUR_SLOT_ID_E");
	}
}
