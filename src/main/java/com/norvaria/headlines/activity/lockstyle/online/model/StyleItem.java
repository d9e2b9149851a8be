/*
 * Model for one online style entry. The list parser fills it from server fields, and it then
 * carries UI state such as selection, count, cache and URL-validity flags. checkUrlValid decides
 * whether a URL is valid by counting its path segments.
 */
package com.norvaria.headlines.activity.lockstyle.online.model;

import android.net.Uri;

import java.util.List;

public class StyleItem {

    private String title;
    private String url;
    private boolean free;
    private boolean selected;
    private int count;
    private String preview;
    private String sku;
    private int type;
    private boolean loaded;
    private boolean urlValid;
    private boolean cached;
    private boolean showAd;

    public StyleItem() {
    }

    /**
     * The name parameter becomes the title. A new item starts unselected with a count of 1, and
     * the cached flag and loaded flag start false.
     */
    public StyleItem(String name, String url, boolean free, String preview, String sku, int type, boolean showAd, boolean isUrlValid) {
        this.title = name;
        this.url = url;
        this.free = free;
        this.preview = preview;
        this.sku = sku;
        this.type = type;
        this.showAd = showAd;
        selected = false;
        count = 1;
        urlValid = isUrlValid;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPreview() {
        return preview;
    }

    public String getSku() {
        return sku;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isUrlValid() {
        return urlValid;
    }

    public void setUrlValid(boolean isUrlValid) {
        this.urlValid = isUrlValid;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only the number of path segments is checked; host and query are ignored. For example, a path
     * of /a/b/c/d/e.zip has five segments, so it passes when the flag is false and fails when it
     * is true.
     */
    public static boolean checkUrlValid(final String url, boolean isStyleLiveDyn) {
        List<String> pathSegments = Uri.parse(url).getPathSegments();
        if(isStyleLiveDyn) {
            return pathSegments != null && pathSegments.size() == 3;
        } else {
            return pathSegments != null && pathSegments.size() == 5;
        }
    }
}
