package com.norvaria.headlines.prefs;

import android.content.Context;

/**
 * The VIP settings (VIPSettingActivity): ads, the right screen with its weather and news, and
 * the lock-screen search. Each is on until the user turns it off.
 */
public class VipPrefs extends BasePrefs {

    public VipPrefs(Context context) {
        super(context, "vip_prefs");
    }

    public boolean isAdSwitchOn() {
        return getBoolean("VIP_AD_SWITCH", true);
    }

    public void setAdSwitch(boolean on) {
        putBoolean("VIP_AD_SWITCH", on);
    }

    public boolean isRightScreenOn() {
        return getBoolean("VIP_RIGHT_SCREEN", true);
    }

    public void setRightScreen(boolean on) {
        putBoolean("VIP_RIGHT_SCREEN", on);
    }

    public boolean isRightScreenWeatherOn() {
        return getBoolean("VIP_RIGHT_SCREEN_WEATHER", true);
    }

    public void setRightScreenWeather(boolean on) {
        putBoolean("VIP_RIGHT_SCREEN_WEATHER", on);
    }

    public boolean isRightScreenNewsOn() {
        return getBoolean("VIP_RIGHT_SCREEN_NEWS", true);
    }

    public void setRightScreenNews(boolean on) {
        putBoolean("VIP_RIGHT_SCREEN_NEWS", on);
    }

    public boolean isScreenSearchOn() {
        return getBoolean("VIP_SCREEN_SEARCH", true);
    }

    public void setScreenSearch(boolean on) {
        putBoolean("VIP_SCREEN_SEARCH", on);
    }
}
