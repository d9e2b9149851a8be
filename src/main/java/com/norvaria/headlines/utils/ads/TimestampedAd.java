package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class TimestampedAd extends BaseAdManager {

	private static TimestampedAd instance = null;

	public static TimestampedAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new TimestampedAd(ctx.getApplicationContext());
		}
		return instance;
	}

	private TimestampedAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// Records the request time in lastTime before asking for slot D.
		appConfig.lastTime = System.currentTimeMillis();
		loadAd("YOUR_SLOT_ID_D");
	}
}
