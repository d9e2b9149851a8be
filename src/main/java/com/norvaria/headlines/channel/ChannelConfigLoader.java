/*
 * Reads the stored channel settings once at construction and wraps them in a ChannelConfig
 * subclass chosen by the channel name; the getters delegate to it. Before reading, the constructor
 * migrates storage. A missing channel gets default values written, then older int pingstart ids
 * are copied to string keys if that conversion has not yet run. Whether a getter returns the
 * stored value or the caller's default depends on the chosen subclass.
 */
package com.norvaria.headlines.channel;

import android.content.Context;

import com.norvaria.headlines.prefs.ChannelPrefs;

public class ChannelConfigLoader {

	private ChannelPrefs settings;
	private ChannelConfig channelConfig;

	public ChannelConfigLoader(Context context) {
		settings = new ChannelPrefs(context);
		// 清理下原来的
		if ("channel_no_init".equals(settings.getString(
				"init_channel", "channel_no_init"))) {
			resetChannelConfig();
		}
		// Runs only when a channel exists but update_channel was never written, and clears the
		// flag so the conversion happens once.
		if (settings.getBoolean("update_channel", true)) {
			convertPingstartIds();
		}
        //default channel
		String initChannel = settings.getString("init_channel",
				"channel_solo");
		String vungleAppid = settings.getString(
				"vungle_id", "");
		String ecpmAppid = settings.getString("facebook_ecpm_id",
				"");
		String fillAppid = settings.getString("facebook_fill_id",
				"");
		String pingstartAppid = settings.getString("pingstart_app_id", "0");
		String pingstartSlotId = settings.getString("pingstart_slot_id", "0");
		boolean switchNews = settings.getBoolean("switch_news", true);

		if ("channel_gmobi".equals(initChannel)) {
			channelConfig = new GmobiChannelConfig();
		} else if("channel_inze1606".equals(initChannel)){
			channelConfig = new Inze1606ChannelConfig();
			//该渠道不显示新闻分类
			switchNews = false;
		} else {
			channelConfig = new DefaultChannelConfig();
		}
		// The fields are filled after the subclass is chosen, so every subclass holds the same
		// stored values.
		channelConfig.channel = initChannel;
		channelConfig.vungleId = vungleAppid;
		channelConfig.facebookEcpmId = ecpmAppid;
		channelConfig.facebookFillId = fillAppid;
		channelConfig.pingstartAppId = pingstartAppid;
		channelConfig.pingstartSlotId = pingstartSlotId;
		channelConfig.newsSwitch = switchNews;
	}

	private void resetChannelConfig() {
		settings.putBoolean("update_channel", false);
		settings.putString("init_channel", "channel_solo");
		settings.putString("vungle_id", "");
		settings.putString("facebook_ecpm_id", "");
		settings.putString("facebook_fill_id", "");
		settings.putString("pingstart_app_id", "0");
		settings.putString("pingstart_slot_id", "0");
	}

	private void convertPingstartIds() {
		settings.putBoolean("update_channel", false);
		// Missing old ids become "0", matching the values the reset writes.
		int old_pingstart_appid = settings.getInt("pingstart_appid", 0);
		int old_pingstart_slotid = settings.getInt("pingstart_slotid", 0);
		settings.putString("pingstart_app_id", String.valueOf(old_pingstart_appid));
		settings.putString("pingstart_slot_id", String.valueOf(old_pingstart_slotid));
	}

	/**
	 * Each getter forwards to the chosen config. The default channel returns defValue; the gmobi
	 * and inze1606 channels return the stored values.
	 */
	public final String getVungleId(String defValue) {
		return channelConfig.getVungleId(defValue);
	}

	public final String getPingstartAppId(String defValue) {
		return channelConfig.getPingstartAppId(defValue);
	}

	public final String getPingstartSlotId(String defValue) {
		return channelConfig.getPingstartSlotId(defValue);
	}

	public final boolean isNewsSwitchOn(boolean defValue) {
		return channelConfig.isNewsSwitchOn(defValue);
	}
}
