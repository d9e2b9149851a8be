/*
 * Carries a loaded online style's pixel size, its photo shapes and the directory of their photos.
 * The constructor sets every field, and there are only getters.
 */
package com.norvaria.headlines.activity.lockstyle.online.model;

import java.util.List;

/**
 * An online style as loaded for the screen: its size in pixels, its photo shapes and the directory
 * the photos of the shapes are kept in.
 */
public class StyleData {

    private int width;
    private int height;
    private String dir;
    private List<StyleIcon> icons;

    public StyleData(int width, int height, String dir, List<StyleIcon> icons) {
        this.width = width;
        this.height = height;
        this.dir = dir;
        this.icons = icons;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getDir() {
        return dir;
    }

    /**
     * Returns the same list object that was passed in, so a change made through it is seen by
     * every holder of this StyleData.
     */
    public List<StyleIcon> getIcons() {
        return icons;
    }
}
