/*
 * Plain data for one skin set: PatternDao fills it from a row, and PatternPresenter builds one for
 * each new download.
 */
package com.norvaria.headlines.activity.password.pattern.data;

/**
 * A pattern skin set: a built-in category (resourceType 1001) or a downloaded file (1002). Only
 * items with state 1 are shown as tabs, in sortIndex order.
 */
public class PatternItem {
    public int resourceType;
    /** The skins of a built-in category, as AppConstants.defaultPatternResources holds them. */
    public int[][] resource;
    public int category;
    public int state;
    public int sortIndex;
    public String fileName;
}
