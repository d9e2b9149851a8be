/*
 * Keeps the unlock secrets in a private preferences file named config_store: the pattern under
 * PATTERN as one string of cells, and typed passwords under PASSWORD_ plus a slot number. Saving
 * and checking build the same string from the cells, so a check compares exact text, and a check
 * against an unset key always fails.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * The stored unlock passwords: the pattern as its cells, and typed passwords by slot (slot 0 is
 * the digit password of the unlock screen).
 */
public class ConfigStore {
    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        prefs = context.getSharedPreferences("config_store", Context.MODE_PRIVATE);
    }

    /** Saves the pattern as "row,column" cells in drawing order, separated by ";". */
    public void saveItems(List<PluginItem> items) {
        // E.g. cells (0,0), (1,1), (2,2) become "0,0;1,1;2,2"; an empty list stores "", which
        // makes hasPattern false again.
        StringBuilder builder = new StringBuilder();
        for (PluginItem item : items) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(item.row).append(',').append(item.column);
        }
        prefs.edit().putString("PATTERN", builder.toString()).apply();
    }

    public void saveName(String name, int slot) {
        // Slot 0 is the one checkPassword reads and slot 1 the one verifyPassword reads; any other
        // slot is stored but never checked here.
        prefs.edit().putString("PASSWORD_" + slot, name).apply();
    }

    /** True once a digit password is saved in slot 0. */
    public boolean hasPassword() {
        return !TextUtils.isEmpty(prefs.getString("PASSWORD_0", ""));
    }

    public boolean hasPattern() {
        return !TextUtils.isEmpty(prefs.getString("PATTERN", ""));
    }

    /** True when the entry matches the digit password of the unlock screen (slot 0). */
    public boolean checkPassword(String password) {
        return matches(password, 0);
    }

    /** True when the backup password (slot 1) matches the entry. */
    public boolean verifyPassword(String password) {
        return matches(password, 1);
    }

    /** True when the drawn cells are the saved pattern, in the same order. */
    public boolean checkPattern(List<PluginItem> items) {
        // An empty drawing is refused before comparing, so "" can never match.
        if (items == null || items.isEmpty() || !hasPattern()) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        for (PluginItem item : items) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(item.row).append(',').append(item.column);
        }
        // Exact string match: the same cells drawn in another order give another string and fail.
        return builder.toString().equals(prefs.getString("PATTERN", ""));
    }

    private boolean matches(String password, int slot) {
        String saved = prefs.getString("PASSWORD_" + slot, "");
        // An unset slot reads as "" and is refused, so no entry, not even an empty one, passes
        // before a password is saved.
        return !TextUtils.isEmpty(saved) && saved.equals(password);
    }
}
