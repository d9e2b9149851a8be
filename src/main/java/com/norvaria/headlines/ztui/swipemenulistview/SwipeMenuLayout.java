/*
 * Lays out a row as the content view at full width, with the menu buttons just past its right
 * edge, and reveals them by scrolling the row horizontally between 0 and the summed button width.
 * SwipeMenuListView drives a swipe in order: beginSwipe, then swipe for each move, then endSwipe;
 * close and closeImmediately reset the row. Animated moves use a Scroller that computeScroll steps
 * on each redraw until it finishes. Button clicks go back to the list with the button's index.
 */
package com.norvaria.headlines.ztui.swipemenulistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A list row: the adapter's view with the menu buttons laid out to its right. Swiping scrolls the
 * row to the left by up to the menu's width, which shows the menu.
 */
class SwipeMenuLayout extends ViewGroup {
    private View contentView;
    private final LinearLayout menuView;
    private final SwipeMenu menu;
    private final Scroller scroller;
    /**
     * Sum of the item widths, fixed in the constructor; it bounds the scroll and sizes the menu
     * view.
     */
    private int menuWidth;
    /** The scroll when the current swipe began. */
    private int startScroll;
    /**
     * Adapter position this row shows now, set by the list's adapter on each getView and passed to
     * the click listener.
     */
    int position;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, final SwipeMenuListView listView) {
        super(context);
        this.contentView = contentView;
        this.menu = menu;
        scroller = new Scroller(context);
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            FrameLayout button = new FrameLayout(context);
            button.setBackgroundDrawable(item.getBackground());
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                button.addView(icon, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            // Copied to a final local so that each listener reports its own button's index.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuButtonClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            // For example, items of 120 and 80 px give menuWidth 200, so the row can scroll up to
            // 200 px.
            menuWidth += item.getWidth();
        }
        addView(contentView);
        addView(menuView);
    }

    View getContentView() {
        return contentView;
    }

    SwipeMenu getMenu() {
        return menu;
    }

    void setContentView(View view) {
        removeView(contentView);
        contentView = view;
        // Index 0 keeps the content ahead of the menu view in child order, as the constructor
        // added them.
        addView(contentView, 0);
    }

    /** Remembers where a swipe starts. */
    void beginSwipe() {
        // Stops any running animation first, so the start point is the row's current scroll and
        // not where the animation was heading.
        scroller.forceFinished(true);
        startScroll = getScrollX();
    }

    /** Follows the finger: dx is the distance moved since beginSwipe, negative to the left. */
    void swipe(int dx) {
        // Clamps to 0..menuWidth. With menuWidth 200, startScroll 0 and dx -150, the row scrolls
        // to 150; dx -300 stops at 200, and any move to the right from closed stays at 0.
        scrollTo(Math.max(0, Math.min(menuWidth, startScroll - dx)), 0);
    }

    /**
     * At the end of a swipe the row opens when more than half of the menu shows, else closes.
     * Returns whether it opens.
     */
    boolean endSwipe() {
        // Integer half: with menuWidth 200 the row opens only beyond 100 px, so exactly 100
        // closes.
        if (getScrollX() > menuWidth / 2) {
            smoothScrollTo(menuWidth);
            return true;
        }
        smoothScrollTo(0);
        return false;
    }

    void close() {
        smoothScrollTo(0);
    }

    void closeImmediately() {
        // Cancels the animation so that computeScroll does not move the row again after the jump
        // to 0.
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }

    private void smoothScrollTo(int x) {
        // Animates over 250 ms from the current scroll by the remaining distance; postInvalidate
        // triggers the redraw that calls computeScroll.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame takes the Scroller's next x and asks for another frame until
        // computeScrollOffset reports the animation done.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A content view added without layout params gets full width and its own height, so
        // measureChild has params to read.
        if (contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The row is as tall as its content; the menu is measured to exactly that height and to
        // menuWidth.
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        // The menu sits from width to width + menuWidth, outside the visible area until the row
        // scrolls left by menuWidth.
        menuView.layout(width, 0, width + menuWidth, contentView.getMeasuredHeight());
    }
}
