/*
 * Keeps a row's menu items in a list that SwipeMenuLayout reads once, when it builds the row's
 * buttons, so items added after that never show.
 */
package com.norvaria.headlines.ztui.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown behind a row when it is swiped to the left, in the order added.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
