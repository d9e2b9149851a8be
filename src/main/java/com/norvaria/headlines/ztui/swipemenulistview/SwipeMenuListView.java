/*
 * Extends ListView with horizontal swipes on rows: the adapter is wrapped so that each row is a
 * SwipeMenuLayout, and each gesture is sorted into horizontal or vertical once the finger passes
 * the touch slop. A down event records the start point and picks the touched row. Horizontal moves
 * scroll that row, and up or cancel lets it settle open or closed, keeping it in openView.
 * Vertical gestures fall through to the normal list scroll. Menu button clicks come back through
 * onMenuButtonClick, which asks the listener whether the row stays open.
 */
package com.norvaria.headlines.ztui.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide to the left under the finger and show the buttons that the menu
 * creator put in their SwipeMenu. One row is open at a time; a touch elsewhere closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the row open, false to close it. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Gesture direction, decided once per touch: none until the finger passes the slop, then X for
     * a row swipe or Y for list scrolling.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_X = 1;
    private static final int TOUCH_STATE_Y = 2;

    /**
     * Distance in px a finger moves before a gesture counts as a swipe or a scroll, taken from the
     * platform's ViewConfiguration.
     */
    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * Row under the current touch's down event, or null when the touch landed outside any row.
     */
    private SwipeMenuLayout touchView;
    /**
     * The row left open after the last swipe; only this row is closed when another one is touched.
     */
    private SwipeMenuLayout openView;
    private float downX;
    private float downY;
    private int touchState;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through unwrapped, which empties the list.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Closes the open row, if any. */
    public void closeMenus() {
        if (openView != null) {
            openView.close();
            openView = null;
        }
    }

    void onMenuButtonClick(SwipeMenuLayout row, int index) {
        // Without a listener keepOpen is false, so the row closes; with one, its return value
        // decides.
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.getMenu(), index);
        if (!keepOpen) {
            // Shuts the row without animation, and clears openView only when this row is the one
            // recorded as open.
            row.closeImmediately();
            if (openView == row) {
                openView = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every down event reaches this method first, so startTouch runs even when a child such as
        // a menu button will take the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchState == TOUCH_STATE_NONE
                && Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
            // A sideways move that starts on a menu button becomes a swipe of its row.
            touchState = TOUCH_STATE_X;
            // Returning true takes the rest of the gesture from the child, which receives a
            // cancel, and later moves go to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        touchState = TOUCH_STATE_NONE;
        // Off the rows pointToPosition gives -1, so getChildAt receives an out-of-range index and
        // returns null, which the instanceof check turns into no row.
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        View child = getChildAt(position - getFirstVisiblePosition());
        touchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        // A touch anywhere but the open row closes it with an animation; a touch on the open row
        // leaves it open so it can be swiped back.
        if (openView != null && openView != touchView) {
            closeMenus();
        }
        if (touchView != null) {
            touchView.beginSwipe();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the last move, which is what
                // SwipeMenuLayout.swipe expects.
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (touchState == TOUCH_STATE_NONE) {
                    // Vertical is checked first, so a diagonal move past the slop on both axes
                    // becomes a list scroll.
                    if (Math.abs(dy) > touchSlop) {
                        touchState = TOUCH_STATE_Y;
                    } else if (Math.abs(dx) > touchSlop) {
                        touchState = TOUCH_STATE_X;
                        // The list has already seen the down and the early moves, so it gets a
                        // cancel that drops its pressed row and any scroll.
                        cancelListTouch(ev);
                    }
                }
                if (touchState == TOUCH_STATE_X) {
                    if (touchView != null) {
                        touchView.swipe((int) dx);
                    }
                    // Consuming the move keeps ListView from scrolling during a row swipe, even
                    // when no row was touched.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_X) {
                    if (touchView != null) {
                        // The row that settles open becomes openView; a row that closes clears it.
                        openView = touchView.endSwipe() ? touchView : null;
                    }
                    // Cancels instead of passing the up on, so the swipe does not also click the
                    // list item.
                    cancelListTouch(ev);
                    touchState = TOUCH_STATE_NONE;
                    return true;
                }
                // An undecided or vertical gesture resets the state and ends as a normal list up,
                // so a tap still clicks the item.
                touchState = TOUCH_STATE_NONE;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Ends the list's own press and scroll, so a swipe is not also a tap or a scroll. */
    private void cancelListTouch(MotionEvent ev) {
        // A copy of the current event keeps its position and time; it is recycled once the list
        // has handled it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * Wraps each row of the app's adapter in a SwipeMenuLayout with a menu from the creator.
     */
    private class MenuAdapter implements ListAdapter {
        /**
         * The app's adapter. Every method but getView passes through to it unchanged, so counts,
         * ids and view types stay the same.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row;
            // A recycled row keeps its menu and buttons; only its content is rebound, with the old
            // content view passed to the app as convertView.
            if (convertView instanceof SwipeMenuLayout) {
                row = (SwipeMenuLayout) convertView;
                View content = adapter.getView(position, row.getContentView(), parent);
                // When the app returns a new view instead of reusing the old content, the row
                // swaps it in.
                if (content != row.getContentView()) {
                    row.setContentView(content);
                }
                // A recycled row may have been left open for another item, so it is shut at once
                // and, if it was openView, forgotten.
                row.closeImmediately();
                if (openView == row) {
                    openView = null;
                }
            } else {
                // Only new rows get a menu from the creator. Without a creator the menu is empty
                // and menuWidth is 0, so the row cannot swipe.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(getContext(), adapter.getView(position, null, parent), menu,
                        SwipeMenuListView.this);
            }
            // Set on every bind, so button clicks report the item the row shows now.
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Passing view types through means a recycled row comes from the same type, so its
            // content view suits the app's adapter.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
