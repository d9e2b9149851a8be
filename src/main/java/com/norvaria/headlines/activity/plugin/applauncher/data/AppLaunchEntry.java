/*
 * Holds one stored shortcut: the package name that AppLauncherDb reads back from each row.
 */
package com.norvaria.headlines.activity.plugin.applauncher.data;

/**
 * An app shortcut of the lock screen.
 */
public class AppLaunchEntry {

    public String packageName;

    public AppLaunchEntry(String packageName) {
        this.packageName = packageName;
    }
}
