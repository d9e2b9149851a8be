package com.norvaria.headlines.prefs;

import android.content.Context;

public class ChannelPrefs extends BasePrefs {

    public ChannelPrefs(Context context) {
        super(context, "channel_prefs");
    }
}
