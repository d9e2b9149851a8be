/*
 * A singleton on the application context that loads the native ad for its slot on every loadAd
 * call, with no preference gate; creation is locked on the class.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;

public class HomeAd extends BaseAdManager {
	private static final String TAG = HomeAd.class.getSimpleName();

	private static HomeAd instance = null;

	public static HomeAd getInstance(Context context) {
		if (instance == null) {
			synchronized (HomeAd.class) {
				if (instance == null) {
					instance = new HomeAd(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private HomeAd(Context context) {
		init(context);
	}

	public void loadAd() {
		loadAd("YOUR_SLOT_ID_B");
	}
}
