/*
 * Draws a ring as two arcs over the same bounds: first a full background circle, then a white arc
 * from the top whose sweep shrinks as freeProgress grows and regrows by bounceProgress. Both
 * values are degrees set from outside, and each setter triggers a redraw; for example,
 * freeProgress 252 with no bounce leaves a 108-degree white arc.
 */
package com.norvaria.headlines.ztui.boost;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norvaria.headlines.R;

public class CircleProgressView extends View {

    private float strokeWidth;
    private Paint strokePaint, backgroundPaint;
    private final RectF arcRect = new RectF();
    private final int sweepAngle = 360;
    /**
     * 270 degrees is the top of the circle, so both arcs start at twelve o'clock and sweep
     * clockwise.
     */
    private final int startAngle = 270;

    /**
     * 已经加速完成部分
     */
    private int freeProgress = 0;

    /**
     * 回弹部分
     */
    private int bounceProgress = 0;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {

        // Both paints share this stroke width, which also sets the inset used in onSizeChanged.
        strokeWidth = getResources().getDimension(R.dimen.boost_progress_stroke_width);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.WHITE);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(context.getResources().getColor(R.color.boost_circle_progress_bg));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke plus half a pixel keeps the round-capped stroke inside the
        // view instead of clipped at its edges; a 10 px stroke on a 200 px view gives bounds from
        // 5.5 to 194.5.
        arcRect.left = strokeWidth / 2 + 0.5f;
        arcRect.right = w - strokeWidth / 2 - 0.5f;
        arcRect.top = strokeWidth / 2 + 0.5f;
        arcRect.bottom = h - strokeWidth / 2 - 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw background
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, backgroundPaint);

        //draw ring
        canvas.drawArc(arcRect, startAngle, sweepAngle - freeProgress + bounceProgress, false, strokePaint);
    }

    /**
     * Expects degrees from 0 to 360; the boost animation passes its animated value straight in.
     */
    public void setFreeProgress(int progress) {
        this.freeProgress = progress;
        invalidate();
    }

    public void setBounceProgress(int progress) {
        this.bounceProgress = progress;
        invalidate();
    }

}
