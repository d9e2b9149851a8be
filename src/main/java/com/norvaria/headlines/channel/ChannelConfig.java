package com.norvaria.headlines.channel;

/**
 * The ids and switches of the channel the app was installed from; ChannelConfigLoader fills the
 * fields from ChannelPrefs and each channel decides which of them it answers with.
 */
public abstract class ChannelConfig {
	public String channel;
	public String vungleId;
	public String facebookEcpmId;
	public String facebookFillId;
	public String pingstartAppId;
	public String pingstartSlotId;
	public boolean newsSwitch;

	public abstract String getVungleId(String defValue);

	public abstract String getPingstartAppId(String defValue);

	public abstract String getPingstartSlotId(String defValue);

	public abstract boolean isNewsSwitchOn(boolean defValue);
}
