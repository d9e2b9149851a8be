/*
 * ItemTouchCallback calls onItemSwiped and onItemMove with adapter positions, and MessageAdapter
 * sends swipes on to onItemDismissed.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.support.v7.widget.RecyclerView;

/**
 * What a message list does with the gestures ItemTouchCallback recognises.
 */
public interface MessageActionListener {

    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position);

    void onItemDismissed(RecyclerView.ViewHolder viewHolder, int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
