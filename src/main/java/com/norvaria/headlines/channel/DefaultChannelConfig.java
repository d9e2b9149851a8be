/*
 * Config for unrecognized channels: the id getters return the caller's defValue, while the news
 * switch still comes from the stored setting.
 */
package com.norvaria.headlines.channel;

public class DefaultChannelConfig extends ChannelConfig {

	@Override
	public String getVungleId(String defValue) {
		return defValue;
	}

	@Override
	public String getPingstartAppId(String defValue) {
		return defValue;
	}

	@Override
	public String getPingstartSlotId(String defValue) {
		return defValue;
	}

	@Override
	public boolean isNewsSwitchOn(boolean defValue) {
		return newsSwitch;
	}

}
