/*
 * Draws a filled circle with a number over the top-right corner of the image, sized from the
 * view's smaller side. setNoteNumber and setmNoteColor only store the value and redraw. onDraw
 * paints the badge after the image itself.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon with a round badge in its top-right corner holding a number (the unread messages).
 * No number, or "0", draws no badge.
 */
public class NoteImageview extends ImageView {

    private Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noteNumber;

    public NoteImageview(Context context) {
        this(context, null);
    }

    public NoteImageview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoteImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        notePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Changes the badge fill, which is red by default.
     */
    public void setmNoteColor(int color) {
        notePaint.setColor(color);
        invalidate();
    }

    public void setNoteNumber(String number) {
        noteNumber = number;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null, empty or "0" number leaves only the image.
        if (TextUtils.isEmpty(noteNumber) || "0".equals(noteNumber)) {
            return;
        }
        // A 60×60 view gives radius 12, so the circle is centred at (48, 12) and touches the top
        // and right edges.
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        float cx = getWidth() - radius;
        float cy = radius;
        canvas.drawCircle(cx, cy, radius, notePaint);
        // With radius 12, "7" or "12" is drawn at 15.6 px and "100" at 10.8 px, so longer numbers
        // still fit.
        textPaint.setTextSize(radius * (noteNumber.length() > 2 ? 0.9f : 1.3f));
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent+descent from cy puts the text's visual
        // middle on the circle's centre.
        canvas.drawText(noteNumber, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
