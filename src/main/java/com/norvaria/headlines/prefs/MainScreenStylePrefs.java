package com.norvaria.headlines.prefs;

import android.content.Context;

/**
 * Which online main-screen styles are installed: one flag per style identity.
 */
public class MainScreenStylePrefs extends BasePrefs {

    public MainScreenStylePrefs(Context context) {
        super(context, "main_screen_style_prefs");
    }
}
