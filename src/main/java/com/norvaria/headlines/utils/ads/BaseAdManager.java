/*
 * A shared base for the ad singletons. init stores the application context, settings, prefs and
 * channel config, and must run before loadAd. loadAd builds one NativeAdManager on first use and
 * forwards its load, error and click callbacks to the optional AdListener. The loaded ad is kept
 * for getAd, and registerView binds a view to the loader. destroy releases the loader so the next
 * loadAd builds a fresh one.
 */
package com.norvaria.headlines.utils.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.dorlelor.adsdk.adapter.NativeAdManager;
import com.dorlelor.adsdk.model.BaseNativeAd;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.ToastUtils;

public class BaseAdManager {
	protected NativeAdManager adLoader;
	protected BaseNativeAd ad;
	protected boolean ready = true;
	protected UnlockSettings appConfig;
	protected Context context;
	protected BasePrefs prefs;
	protected ChannelConfigLoader adConfig;

	public static interface AdListener {
		public void onAdLoaded(BaseNativeAd ad);
		public void onAdError();
		public void onAdClicked();
	}

	protected AdListener listener;
	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Posting to the main looper means a click callback from any thread shows the open_market
	 * toast on the UI thread; message 1 is the only one handled.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				ToastUtils.showToast(context,
						R.string.open_market);
				break;
			}
			default:
				break;
			}
		}
	};

	public void init(Context context) {
		this.context = context;
		appConfig = UnlockSettings.getInstance(context);
		prefs = new BasePrefs(context);
		// The cast needs the context to be the LockerApplication, which subclasses satisfy by
		// passing getApplicationContext.
		adConfig = ((LockerApplication)context).getChannelConfigLoader();
	}

	public void loadAd(String slotId) {
		try {
			// The slot id is read only when the loader is created; later calls reuse that loader
			// and just swap its listener.
			if(adLoader == null){
				adLoader = new NativeAdManager(context, adConfig.getPingstartAppId("YOUR_PINGSTART_APP_ID"), adConfig.getPingstartSlotId(slotId));
			}
			adLoader.setListener(new com.dorlelor.adsdk.AdListener() {
				@Override
				public void onAdLoaded(BaseNativeAd nativeAd) {
					try {
						if (adLoader != null && nativeAd != null) {
							ready = true;
							BaseAdManager.this.ad = nativeAd;
							if(listener != null){
								listener.onAdLoaded(nativeAd);
							}
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onAdError(String reason) {
					ready = true;
					if(listener != null){
						listener.onAdError();
					}
				}

				@Override
				public void onAdClicked() {
					if(handler != null){
						handler.sendEmptyMessage(1);
					}
					if(listener != null){
						listener.onAdClicked();
					}
				}
			});
			adLoader.startLoading();
		} catch (Exception e) {
		}
	}

	public void destroy() {
		ready = true;
		if (ad != null) {
			ad = null;
		}
		if (adLoader != null) {
			adLoader.release();
			adLoader = null;
		}
		if(handler != null){
			// Drops a pending click toast so it does not show after teardown.
			handler.removeMessages(1);
		}
	}

	public void registerView(final View view) {
		if (adLoader != null) {
			adLoader.registerView(view);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public BaseNativeAd getAd() {
		return ad;
	}
}
