/*
 * A singleton ad loader on the application context, for one slot and gated by stored preferences.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;

import com.norvaria.headlines.utils.AppInfo;

public class UpgradeAd extends BaseAdManager {
	private static UpgradeAd instance = null;

	public static UpgradeAd getInstance(Context ctx) {
 		if (instance == null) {
 			instance = new UpgradeAd(ctx.getApplicationContext());
		}
 		return instance;
	}

	private UpgradeAd(Context context) {
		init(context);
	}

	public void loadAd() {
		// Unlike AppLockAd the comparison is strict, so a missing version_number, which defaults
		// to the current version code, does not pass; stored 7 with current 6 loads.
		if(prefs.getBoolean("applock_show", false) || AppInfo.getVersionCode(context) < prefs.getInt("version_number", AppInfo.getVersionCode(context))){
			loadAd("YOUR_SLOT_ID_C");
		}
	}
}
