package com.norvaria.headlines.utils.ads;

import android.content.Context;
import android.view.View;

import com.dorlelor.adsdk.model.BaseNativeAd;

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

	/**
	 * The loaded ad, which draws its own cover and icon; null until an ad has loaded.
	 */
	public BaseNativeAd getAdProvider() {
		return ad;
	}

	/**
	 * Binds a freshly shown ad row to the current ad, so taps on it reach the ad network.
	 */
	public void resetLayout(View layout) {
		registerView(layout);
	}
}
