/*
 * Holds the item level of the stored weather answer, between Results and Item.
 */
package com.talvivia.android.weatherviewlibrary.bean;

public class Channel {
    private Item item;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
