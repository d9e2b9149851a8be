/*
 * A singleton ad loader on the application context, for one slot and gated by stored preferences.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;

import com.norvaria.headlines.utils.AppInfo;

public class AppLockAd extends BaseAdManager {

	private static AppLockAd instance = null;

	public static AppLockAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppLockAd(ctx.getApplicationContext());
		}
		return instance;
	}

	private AppLockAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// A missing version_number defaults to the current version code, so it passes; stored 5
		// with current 6 blocks the load unless applock_show is true.
		if(prefs.getBoolean("applock_show", false) || AppInfo.getVersionCode(context) <= prefs.getInt("version_number", AppInfo.getVersionCode(context))){
			loadAd("YOUR_SLOT_ID_C");
		}
	}
}
