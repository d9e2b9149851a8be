package com.norvaria.headlines.prefs;

import android.content.Context;

/**
 * The wallpapers unlocked by watching a Vungle video, keyed by the wallpaper's image URL.
 */
public class VunglePrefs extends BasePrefs {

    public VunglePrefs(Context context) {
        super(context, "vungle_prefs");
    }
}
