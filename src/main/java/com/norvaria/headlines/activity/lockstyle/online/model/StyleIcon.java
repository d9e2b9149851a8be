/*
 * Holds one style icon: its category, an identity stored in the label field, a name and an
 * android.graphics.Path. label has no getter, so only category, name and path can be read back.
 */
package com.norvaria.headlines.activity.lockstyle.online.model;

import android.graphics.Path;

public class StyleIcon {

    private String label;
    private String name;
    private Path path;
    private StyleCategory category;

    public StyleIcon(StyleCategory category, String identity, String name, Path path) {
        this.category = category;
        this.label = identity;
        this.name = name;
        this.path = path;
    }

    public StyleCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return path;
    }
}
