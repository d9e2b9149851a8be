/*
 * Turns finger movement over a 3 x 3 grid into an ordered list of cells, and draws the grid, the
 * path and each cell. onTouchEvent feeds touch points to hitCell and addCell, which keep pattern
 * and selected in step. It reports to OnPatternListener: cleared and start on down, each added
 * cell while moving, and the whole pattern on up. onDraw builds the path through the cell centres
 * and calls drawCell for each cell; subclasses override drawCell, and the base version draws an
 * applied skin or plain dots. configure fixes the cell size that measuring, hit tests and drawing
 * all share.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvaria.headlines.activity.password.pattern.PatternSelection;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.PluginItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Nine-dot pattern lock: a 3 x 3 grid of cells joined by the finger. The drawn cells are reported
 * as PluginItems (row, column) in drawing order. Subclasses draw the cells their own way
 * (drawCell); touch handling and the path are shared.
 */
public class LockPatternView extends View {

    /**
     * 图案绘制事件
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<PluginItem> pattern);

        void onPatternDetected(List<PluginItem> pattern);
    }

    /**
     * How the drawn pattern is shown: Correct while drawing, Wrong after a failed check.
     */
    public enum DisplayMode {
        /**
         * setDisplayMode picks the colour of the path and the cells; clearPattern returns to
         * Correct.
         */
        Correct, Wrong
    }

    private static final int COLOR_CORRECT = 0xFFFFFFFF;
    private static final int COLOR_WRONG = 0xFFFF4444;

    /**
     * The application context, taken in the constructor; subclasses use it to find their picture
     * files.
     */
    protected Context context;
    private OnPatternListener patternListener;
    /**
     * Cells in the order they were drawn, at most nine since a cell is never added twice.
     */
    protected final ArrayList<PluginItem> pattern = new ArrayList<PluginItem>(9);
    /**
     * selected[row][column] mirrors pattern, giving a quick check of whether a cell is already
     * used.
     */
    protected final boolean[][] selected = new boolean[3][3];
    protected DisplayMode displayMode = DisplayMode.Correct;
    private boolean patternInProgress;
    private boolean pathVisible = true;
    private boolean vibrate;
    /**
     * The last touch point, which the path's trailing line follows while drawing.
     */
    private float touchX = -1, touchY = -1;

    protected float density;
    protected float scale = 1.0f;
    // 每个格子的边长
    protected float cellSize;
    protected final Paint paint = new Paint();
    private final Paint pathPaint = new Paint();
    private final Path path = new Path();
    // the chosen pattern skin: the cell at rest and touched; null draws the plain dots
    protected Bitmap skinNormal;
    protected Bitmap skinPressed;
    private final RectF skinRect = new RectF();

    public LockPatternView(Context context) {
        this(context, null);
    }

    /**
     * The vibration preference is read once here, as LockPictureView does.
     */
    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        density = context.getResources().getDisplayMetrics().density;
        vibrate = new AppPrefs(this.context).getBoolean("VIBRATE_FEEDBACK", false);
        paint.setAntiAlias(true);
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
        // Applies the default size; a later configure call replaces it.
        configure(true, 1.0f);
    }

    /**
     * pathVisible shows the line between the drawn cells; scale is absolute (1 = 90 dp cells).
     */
    public void configure(boolean pathVisible, float scale) {
        this.pathVisible = pathVisible;
        this.scale = scale;
        // Example: density 3 and scale 1 give 270 px cells and an 810 px square view.
        cellSize = 90 * density * scale;
        requestLayout();
        invalidate();
    }

    /** Back to the plain dots, with the path shown when pathVisible and an absolute scale. */
    public void setDefaultStyle(boolean pathVisible, float scale) {
        // Releasing first drops any applied skin, so the base drawCell goes back to dots.
        release();
        configure(pathVisible, scale);
    }

    /**
     * Draws the cells with the selection's skin: a built-in one (type 1001, category >= 0) or the
     * pictures of a downloaded one (1002). Any other selection draws the plain dots.
     */
    public void applyPattern(PatternSelection selection) {
        // The old skins are recycled before new ones load, so applying twice frees the first pair.
        release();
        try {
            // decodeFile gives null for a file it cannot read, so that state falls back to the
            // dot.
            if (selection.getResourceType() == 1002) {
                skinNormal = BitmapFactory.decodeFile(selection.getNormalImage());
                skinPressed = BitmapFactory.decodeFile(selection.getPressedImage());
            } else if (selection.getCategory() >= 0
                    && selection.getCategory() < AppConstants.defaultPatternResources.length
                    && selection.getCategoryIndex() < AppConstants.defaultPatternResources[selection.getCategory()].length) {
                // Each entry holds two drawables: index 0 for a cell at rest and index 1 for a
                // touched cell.
                int[] skin = AppConstants.defaultPatternResources[selection.getCategory()][selection.getCategoryIndex()];
                skinNormal = BitmapFactory.decodeResource(getResources(), skin[0]);
                skinPressed = BitmapFactory.decodeResource(getResources(), skin[1]);
            }
        } catch (OutOfMemoryError | Exception e) {
            Logger.error("LockPatternView", e.getMessage());
        }
        // Invalidates even when nothing loaded, so the cells redraw without the old skin.
        invalidate();
    }

    /** Frees the skin pictures; the cells are drawn as plain dots until a skin is applied. */
    public void release() {
        if (skinNormal != null && !skinNormal.isRecycled()) {
            skinNormal.recycle();
        }
        if (skinPressed != null && !skinPressed.isRecycled()) {
            skinPressed.recycle();
        }
        skinNormal = null;
        skinPressed = null;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        patternListener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** Forgets the drawn cells and shows the grid at rest. */
    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selected[i][j] = false;
            }
        }
        // Also resets the mode to Correct, so a red wrong pattern disappears together with the
        // cells.
        displayMode = DisplayMode.Correct;
        patternInProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square because the grid is three cells both ways; if a parent forces another size,
        // gridLeft and gridTop centre the grid in it.
        int size = (int) (cellSize * 3);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /** Left of the 3-cell grid, centred in the view. */
    private float gridLeft() {
        return (getWidth() - cellSize * 3) / 2;
    }

    private float gridTop() {
        return (getHeight() - cellSize * 3) / 2;
    }

    protected float centerX(int column) {
        return gridLeft() + cellSize * column + cellSize / 2;
    }

    protected float centerY(int row) {
        return gridTop() + cellSize * row + cellSize / 2;
    }

    /**
     * The cell whose inner circle (0.35 of the cell from its centre) holds the point, or null.
     */
    private PluginItem hitCell(float x, float y) {
        // Example: cellSize 270 px gives a radius of 94.5 px; points between the circles hit no
        // cell, so a finger can pass between two cells without taking them.
        float radius = cellSize * 0.35f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return new PluginItem(row, column);
                }
            }
        }
        return null;
    }

    /**
     * Adds the cell, first adding the unused cell a straight move jumps over (e.g. 0,0 to 0,2 also
     * takes 0,1).
     */
    private void addCell(PluginItem cell) {
        if (!pattern.isEmpty()) {
            PluginItem last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Only moves of 0 or 2 in each direction can jump a cell; a step of 1 in either
            // direction, such as 0,0 to 2,1, takes no middle cell.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                int middleRow = last.row + dRow / 2;
                int middleColumn = last.column + dColumn / 2;
                // Example: 2,0 to 0,2 gives differences -2 and 2, so the middle is 1,1. It is
                // added only if still unused, and before the new cell, which keeps the drawing
                // order.
                if ((dRow % 2 == 0) && (dColumn % 2 == 0) && !selected[middleRow][middleColumn]) {
                    selected[middleRow][middleColumn] = true;
                    pattern.add(new PluginItem(middleRow, middleColumn));
                }
            }
        }
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (vibrate) {
            performHapticFeedback(1, 3);
        }
        if (patternListener != null) {
            // The listener gets a copy, so later changes to pattern do not alter the list it
            // holds.
            patternListener.onPatternCellAdded(new ArrayList<PluginItem>(pattern));
        }
    }

    private void detectAndAdd(float x, float y) {
        PluginItem cell = hitCell(x, y);
        // Cells already used are ignored, so passing over one again adds nothing.
        if (cell != null && !selected[cell.row][cell.column]) {
            addCell(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always starts from an empty grid, so listeners hear cleared before
                // start.
                clearPattern();
                if (patternListener != null) {
                    patternListener.onPatternCleared();
                }
                patternInProgress = true;
                if (patternListener != null) {
                    patternListener.onPatternStart();
                }
                detectAndAdd(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (patternInProgress) {
                    // Every point of the move, so a quick swipe does not skip a cell.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        detectAndAdd(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    detectAndAdd(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (patternInProgress) {
                    patternInProgress = false;
                    // An up with no cell reached reports nothing. The drawn pattern stays on
                    // screen until the next down or clearPattern, so the host can still mark it
                    // Wrong.
                    if (!pattern.isEmpty() && patternListener != null) {
                        patternListener.onPatternDetected(new ArrayList<PluginItem>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped whole and never reported as detected.
                clearPattern();
                if (patternListener != null) {
                    patternListener.onPatternCleared();
                }
                break;
        }
        // Stored for every event, so the trailing line in onDraw ends at the latest point.
        touchX = x;
        touchY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Wrong colours both the path and the cells.
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        if (pathVisible && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                PluginItem cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            // While drawing, the line follows the finger.
            if (patternInProgress) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(color);
            // Set after setColor, which would otherwise replace this alpha with the colour's own.
            pathPaint.setAlpha(160);
            // Example: 270 px cells give a 21.6 px line.
            pathPaint.setStrokeWidth(cellSize * 0.08f);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Cells count as selected only when the path is shown or the mode is Wrong, so an
                // entry with the path hidden shows no touched cells until it fails.
                drawCell(canvas, row, column, centerX(column), centerY(row),
                        selected[row][column] && (pathVisible || displayMode == DisplayMode.Wrong), color);
            }
        }
    }

    /**
     * A dot at rest; a ring around it when the cell is part of the pattern.
     */
    protected void drawCell(Canvas canvas, int row, int column, float cx, float cy, boolean cellSelected, int color) {
        // With a skin, its picture fills 0.7 of the cell, centred on it, as LockMixPatternView draws.
        Bitmap skin = cellSelected && skinPressed != null ? skinPressed : skinNormal;
        // With a skin, the ring is never drawn; only the chosen picture shows the state.
        if (skin != null && !skin.isRecycled()) {
            float half = cellSize * 0.35f;
            skinRect.set(cx - half, cy - half, cx + half, cy + half);
            paint.setAlpha(255);
            canvas.drawBitmap(skin, null, skinRect, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Example: 270 px cells give a dot of radius 21.6 px and, when selected, a ring of radius
        // 81 px.
        canvas.drawCircle(cx, cy, cellSize * 0.08f, paint);
        if (cellSelected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(cellSize * 0.03f);
            canvas.drawCircle(cx, cy, cellSize * 0.3f, paint);
        }
    }
}
