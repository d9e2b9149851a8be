/*
 * A single process-wide ad loader for slot E that stamps startTime in the shared config before
 * each load.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class WallpaperFinishedAd extends BaseAdManager {

	private static WallpaperFinishedAd instance = null;

	/**
	 * Built on first use from the application context, so the static field keeps no activity.
	 */
	public static WallpaperFinishedAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new WallpaperFinishedAd(ctx.getApplicationContext());
		}
		return instance;
	}

	private WallpaperFinishedAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// Records the request time in startTime before asking for slot E.
		appConfig.startTime = System.currentTimeMillis();
		loadAd("YOUR_SLOT_ID_E");
	}
}
