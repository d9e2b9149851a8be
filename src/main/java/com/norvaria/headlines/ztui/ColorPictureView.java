/*
 * setColor stores the colour in the paint and redraws; onDraw paints a pill-shaped bar one sixth
 * of the view's height, centred vertically and spanning the width inside the left and right
 * padding.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the colour being picked for the lock screen's plugins: a bar across the view drawn in
 * that colour.
 */
public class ColorPictureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPictureView(Context context) {
        super(context);
    }

    public ColorPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 60 px tall view gives a 10 px bar from y = 25 to y = 35.
        float height = getHeight() / 6f;
        float top = (getHeight() - height) / 2;
        // A corner radius of half the bar height makes both ends fully round.
        canvas.drawRoundRect(new android.graphics.RectF(getPaddingLeft(), top, getWidth() - getPaddingRight(), top + height),
                height / 2, height / 2, paint);
    }
}
