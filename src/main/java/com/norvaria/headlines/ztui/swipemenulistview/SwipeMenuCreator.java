/*
 * Called with an empty menu for each new row, never for recycled rows.
 */
package com.norvaria.headlines.ztui.swipemenulistview;

/**
 * Fills the swipe menu of each row as the row is made.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
