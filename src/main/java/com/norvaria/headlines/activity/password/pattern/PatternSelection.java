/*
 * Holds a skin choice in memory, read once from preferences at construction. The fields match the
 * two kinds of pick: category and categoryIndex for a built-in skin, and the two image paths for
 * an online one.
 */
package com.norvaria.headlines.activity.password.pattern;

import com.norvaria.headlines.prefs.BasePrefs;

/**
 * The pattern skin being chosen. It starts as the saved one (PATTERN_* prefs; type 1001 with
 * category -1 is the default look); the setters change only this selection, which is written
 * back on save.
 */
public class PatternSelection {
    /**
     * 1001 marks a built-in set, as in PatternItem.
     */
    private int resourceType;
    private int category;
    private int categoryIndex;
    private String normalImage;
    private String pressedImage;

    /**
     * Missing keys give the default look: type 1001, category -1, index 0 and empty image paths.
     * Nothing is written here, so a discarded selection leaves the prefs unchanged.
     */
    public PatternSelection(BasePrefs prefs) {
        resourceType = prefs.getInt("PATTERN_RESOURCE_TYPE", 1001);
        category = prefs.getInt("PATTERN_LOCAL_CATEGORY", -1);
        categoryIndex = prefs.getInt("PATTERN_LOCAL_CATEGORY_INDEX", 0);
        normalImage = prefs.getString("PATTERN_ONLINE_NORMAL", "");
        pressedImage = prefs.getString("PATTERN_ONLINE_PRESSED", "");
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public String getNormalImage() {
        return normalImage;
    }

    public void setNormalImage(String normalImage) {
        this.normalImage = normalImage;
    }

    public String getPressedImage() {
        return pressedImage;
    }

    public void setPressedImage(String pressedImage) {
        this.pressedImage = pressedImage;
    }
}
