/*
 * Config for the gmobi channel: every getter ignores defValue and returns the stored value, even
 * when it is empty or "0".
 */
package com.norvaria.headlines.channel;

public class GmobiChannelConfig extends ChannelConfig {

	@Override
	public String getVungleId(String defValue) {
		return vungleId;
	}

	@Override
	public String getPingstartAppId(String defValue) {
		return pingstartAppId;
	}

	@Override
	public String getPingstartSlotId(String defValue) {
		return pingstartSlotId;
	}

	@Override
	public boolean isNewsSwitchOn(boolean defValue) {
		return newsSwitch;
	}

}
