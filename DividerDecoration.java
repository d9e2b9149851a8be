package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws a divider between the rows of a list. Its thickness is the divider height (or the
 * drawable's own size), its gap to the rows the divider padding. With withEdges the first row gets
 * the same spacing before it.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private boolean withEdges;
    private int dividerHeight;
    private int dividerPadding;

    public DividerDecoration(Context context, int orientation, Drawable divider, boolean withEdges) {
        this.orientation = orientation;
        this.divider = divider;
        this.withEdges = withEdges;
        this.dividerHeight = orientation == LinearLayout.VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        if (dividerHeight < 0) {
            dividerHeight = 0;
        }
    }

    public void setDividerHeight(int height) {
        this.dividerHeight = height;
    }

    public void setDividerPadding(int padding) {
        this.dividerPadding = padding;
    }

    private int spacing() {
        return dividerHeight + 2 * dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean first = position == 0;
        if (first && !withEdges) {
            return;
        }
        if (orientation == LinearLayout.VERTICAL) {
            outRect.set(0, spacing(), 0, 0);
        } else {
            outRect.set(spacing(), 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0 && !withEdges) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayout.VERTICAL) {
                int bottom = child.getTop() - params.topMargin - dividerPadding + (int) child.getTranslationY();
                divider.setBounds(parent.getPaddingLeft(), bottom - dividerHeight,
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = child.getLeft() - params.leftMargin - dividerPadding + (int) child.getTranslationX();
                divider.setBounds(right - dividerHeight, parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.setAlpha((int) (child.getAlpha() * 255));
            divider.draw(c);
        }
    }
}
