/*
 * Bundles a card heading with its hot words, keyed by their position in the feed, for
 * HotWordManager to fill and HotWordCardView to render.
 */
package com.norvaria.headlines.lockscreen.hotword;

import android.util.SparseArray;

public class HotWordCard {
    private String title;
    /**
     * HotWordManager stores entries under keys 0 to n-1, which the view's key lookups depend on.
     */
    private SparseArray<HotWord> items;

    public SparseArray<HotWord> getItems() {
        return items;
    }

    public void setItems(SparseArray<HotWord> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
