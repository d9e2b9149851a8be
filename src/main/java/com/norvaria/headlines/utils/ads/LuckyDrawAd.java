/*
 * A single process-wide ad loader for slot D that stamps the request time into the shared config
 * before each load.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class LuckyDrawAd extends BaseAdManager {

	private static LuckyDrawAd instance = null;

	/**
	 * Built on first use from the application context.
	 */
	public static LuckyDrawAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new LuckyDrawAd(ctx.getApplicationContext());
		}
		return instance;
	}

	private LuckyDrawAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// Records the request time in lastTime before asking for slot D.
		appConfig.lastTime = System.currentTimeMillis();
		loadAd("YOUR_SLOT_ID_D");
	}
}
