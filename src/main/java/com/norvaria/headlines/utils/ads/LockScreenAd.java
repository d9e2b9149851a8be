package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class LockScreenAd extends BaseAdManager {

	private static LockScreenAd instance = null;

	/**
	 * Holds only the application context; not synchronized.
	 */
	public static LockScreenAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new LockScreenAd(ctx.getApplicationContext());
		}
		return instance;
	}

	private LockScreenAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// Always requests slot A without any preference check.
		loadAd("YOUR_SLOT_ID_A");
	}
}
