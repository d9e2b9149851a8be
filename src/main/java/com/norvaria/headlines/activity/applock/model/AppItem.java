/*
 * Shared by reference between lists and adapters, so a change to locked shows wherever the item is
 * held.
 */
package com.norvaria.headlines.activity.applock.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the app-lock screens show it.
 */
public class AppItem {

    public String packageName;

    public String label;

    public Drawable icon;

    /** True when the package is in the locked-app store. */
    public boolean locked;
}
