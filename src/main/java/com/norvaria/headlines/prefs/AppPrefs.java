package com.norvaria.headlines.prefs;

import android.content.Context;

public class AppPrefs extends BasePrefs {

    public AppPrefs(Context context) {
        super(context, "app_prefs");
    }
}
