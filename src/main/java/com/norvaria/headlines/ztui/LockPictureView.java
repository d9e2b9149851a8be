/*
 * Draws an 11-key picture keypad, with digits 0 to 9 plus a Cancel/Back key, and turns touches
 * into key input. configure must run first. It stores the style, scale and tint, and init then
 * lays out the cells, which also fixes the measured size, and loads one bitmap per key into the
 * bitmaps map. Touch handling picks the key under the finger and counts entered keys in inputCount
 * against the limit from setPasswordDigit. Each key goes to OnPictureListener.onInput, and lifting
 * the finger calls onDelete and clears the selection. onDraw either paints the bitmaps itself or,
 * when a pressed listener is set, hands the geometry to the draw and pressed listeners.
 */
package com.norvaria.headlines.ztui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ShareImageUtil;

import java.io.File;
import java.util.HashMap;

public class LockPictureView extends View {

    /**
     * 图片交互接口
     */
    public interface OnPictureListener {
        /**
         * Receives the label of each key as it is entered: a digit string "0" to "9" or "Cancel",
         * even after the digit limit is reached.
         */
        void onInput(String text);

        /**
         * Receives the label of the key still selected when the finger lifts, or null when no key
         * was selected.
         */
        void onDelete(String text);
    }

    /**
     * 图片按下事件
     */
    public interface OnPicturePressedListener {
        /**
         * Called from onDraw with the selected index, 0 to 10, so it repeats on every redraw while
         * that key stays selected.
         */
        void onPicturePressed(int index);
    }

    /**
     * 图片绘制事件
     */
    public interface OnPictureDrawListener {
        /**
         * startX/startY is the unscaled top-left corner used to build the draw matrix.
         * width/height are the bitmap's own pixel size, and scaleX/Y are the factors that fit
         * it to the cell.
         */
        void onPictureDraw(int index, int startX, int startY, int width, int height, float scaleX, float scaleY, Bitmap image);
    }

    /**
     * Selects both the layout and the picture set; only 5, 6 and 7 are handled, and any other
     * value leaves positions null and digit paths empty.
     */
    private int style;//风格
    /**
     * Both equal screen.unitSize times scale, so cells are square.
     */
    private float cellWidth, cellHeight;//每个键的宽高
    private int bitmapWidth, bitmapHeight;//位图宽高
    private ScreenInfo screen;
    /**
     * Multiplied into the Cancel and Back icons by applyColorFilter, relative to a reference grey
     * with 0xF0 per colour channel.
     */
    private int tintColor = 0xFF555555;// 颜色值
    /**
     * Shrinks both the drawn icon and the touch target; 1.0 fills the cell.
     */
    private float iconScale = 1.0f;
    private float scale = 1.0f;
    private boolean cancelVisible = true;// 是否显示Cancel
    /**
     * Index into positions and labels of the key under the finger, or -1; read by onDraw,
     * fireInput and fireDelete.
     */
    private int selectedIndex = -1;// 当前选中的索引
    /**
     * Kept between 0 and digitCount by fireInput and wrapped back to 0 by fireDelete once full;
     * while it is 0 the Cancel cell shows the Back icon.
     */
    private int inputCount = 0;// 已输入值的个数
    /**
     * Must be nonzero before the first finger lift, because fireDelete takes inputCount modulo
     * this value.
     */
    private int digitCount;// 设置数字位数

    /**
     * Fraction of a cell that responds to touch, before iconScale is applied.
     */
    private float itemScale = 0.8f;
    private Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    /**
     * Keys are "0" to "9", "Cancel" and "Back"; a key whose load threw has no entry.
     */
    private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Top-left corner of each cell: indices 0 to 9 are digits and 10 is Cancel, matching labels.
     */
    private Point[] positions = new Point[11];// 每个键的坐标位置
    private String[] labels = new String[11];// 数字标签

    private OnPictureListener pictureListener;
    private OnPicturePressedListener pressedListener;
    private OnPictureDrawListener drawListener;

    private boolean enabled = true;
    private boolean vibrate = false;

    private Context context;
    /**
     * When set, drawItem lowers the alpha of the selected key.
     */
    private boolean dimUnselected;

    public LockPictureView(Context context) {
        this(context, null);
    }

    public LockPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        screen = ScreenInfo.getInstance();
        AppPrefs settings = new AppPrefs(this.context);
        // The vibration preference is read once here, so changing it later does not affect an
        // existing view.
        boolean vibrateFeedback = settings.getBoolean("VIBRATE_FEEDBACK", false);
        if (vibrateFeedback) {
            vibrate = true;
        }
        setClickable(true);
    }

    /**
     * Must be called before the view is measured or drawn, since sizes, positions and bitmaps are
     * only built by the init call here.
     */
    public void configure(int style, float scale, float iconScale, int iconColor, boolean dimUnselected) {
        this.style = style;
        this.iconScale = iconScale;
        tintColor = iconColor;
        this.scale = scale;
        this.dimUnselected = dimUnselected;
        init();
    }

    /**
     * layoutPositions must come first because onMeasure reads viewWidth and viewHeight.
     * applyColorFilter must precede the icon copies below, which are drawn through the filtered
     * paint.
     */
    private void init() {
        // 计算数字布局的位置
        layoutPositions();

        // 设置颜色变换器
        applyColorFilter();

        // 初始化标签
        fillLabels();

        // 加载图片
        loadPictures();

        // 加载删除键和返回键图标
        try {
            // Each icon is redrawn into a new ARGB_4444 bitmap through the filtered paint, so the
            // tint is baked in, and the decoded original is then recycled.
            Bitmap decoded = BitmapFactory.decodeResource(getResources(), R.drawable.clear);
            Bitmap tinted = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas tintCanvas = new Canvas(tinted);
            tintCanvas.drawBitmap(decoded, 0, 0, paint);
            decoded.recycle();
            bitmaps.put("Cancel", tinted);

            decoded = BitmapFactory.decodeResource(getResources(), R.drawable.back);
            tinted = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_4444);
            tintCanvas = new Canvas(tinted);
            tintCanvas.drawBitmap(decoded, 0, 0, paint);
            decoded.recycle();
            bitmaps.put("Back", tinted);
        } catch (OutOfMemoryError | Exception e) {
            Logger.error("LockLovePictureView", e.getMessage());
        }
        invalidate();
    }

    /**
     * For example, a unitSize of 100 and scale 1.0 give 100 px cells and a 550 by 600 px view.
     */
    private void layoutPositions() {
        // 图片大小乘以缩放因子
        cellWidth = (screen.unitSize) * scale;
        cellHeight = cellWidth;
        // 视图区域的大小
        viewWidth = (int) (cellWidth * 5.5f);
        viewHeight = (int) (cellWidth * 6f);

        // Cell sizes are cast to int before being passed to the position helpers, dropping any
        // fraction.
        switch (style) {
            case 5:
                for (int i = 0; i <= 10; i++) {
                    positions[i] = ShareImageUtil.getKeyPosition(i, viewWidth, viewHeight, (int) cellWidth, (int) cellHeight);
                }
                break;
            case 6:
                for (int i = 0; i <= 10; i++) {
                    positions[i] = LockerUtils.getLninKeyPosition(i, viewWidth, viewHeight, (int) cellWidth, (int) cellHeight);
                }
                break;
            case 7:
                for (int i = 0; i <= 10; i++) {
                    positions[i] = LockerUtils.getCninKeyPosition(i, viewWidth, viewHeight, (int) cellWidth, (int) cellHeight);
                }
                break;
        }
    }

    // 修正颜色因子
    public void applyColorFilter() {
        float[] colorMatrix = new float[20];
        // Each channel gain is the tint channel divided by the reference grey's channel. For tint
        // 0xFF555555, red is 85/240 ≈ 0.354, while alpha is 255/255 = 1; offsets and cross terms
        // stay zero.
        colorMatrix[0] = (float) Color.red(tintColor) / Color.red(0xFFF0F0F0);
        colorMatrix[6] = (float) Color.green(tintColor) / Color.green(0xFFF0F0F0);
        colorMatrix[12] = (float) Color.blue(tintColor) / Color.blue(0xFFF0F0F0);
        colorMatrix[18] = (float) Color.alpha(tintColor) / Color.alpha(0xFFF0F0F0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        // onDraw later calls paint.reset, which removes this filter, so only the icons pre-tinted
        // in init carry the colour.
        paint.setColorFilter(colorFilter);
    }

    private void loadPictures() {
        // 加载数字键图片
        for (int i = 0; i < 10; i++) {
            String path = "";
            Bitmap number;
            try {
                switch (style) {
                    case 7:
                        path = LockerUtils.getCninMaskPath(context, String.valueOf(i));
                        break;
                    case 6:
                        path = LockerUtils.getLninMaskPath(context, String.valueOf(i));
                        break;
                    case 5:
                        path = LockerUtils.getPninMaskPath(context, String.valueOf(i));
                        break;
                }
                File maskFile = new File(path);
                if (maskFile.exists()) {
                    // If decodeFile returns null, that null is stored and drawItem skips the cell.
                    number = BitmapFactory.decodeFile(path);
                } else {
                    switch (style) {
                        case 7:
                            path = LockerUtils.getCninPath(context, String.valueOf(i));
                            break;
                        case 6:
                            path = LockerUtils.getLninPath(context, String.valueOf(i));
                            break;
                        case 5:
                            path = LockerUtils.getPninPath(context, String.valueOf(i));
                            break;
                    }
                    File file = new File(path);
                    if (file.exists()) {
                        number = BitmapFactory.decodeFile(path);
                    } else {
                        number = BitmapFactory.decodeResource(getResources(), R.drawable.picture_add);
                    }
                }
                bitmaps.put(String.valueOf(i), number);
            } catch (OutOfMemoryError | Exception e) {
                Logger.error("LockLovePictureView", e.getMessage());
            }
        }
    }

    public void setPasswordDigit(int digit) {
        digitCount = digit;
    }

    public void setOnPictureListener(OnPictureListener listener) {
        pictureListener = listener;
    }

    public void setOnPicturePressed(OnPicturePressedListener listener) {
        pressedListener = listener;
    }

    public void setOnPictureDrawListener(OnPictureDrawListener listener) {
        drawListener = listener;
    }

    private void fireInput() {
        // Relies on pickIndex having set selectedIndex. With digitCount 4, digits raise the count
        // 0, 1, 2, 3, 4 and it then stays at 4, while Cancel lowers it by one but never below 0.
        String numberKey = labels[selectedIndex];
        if ("Cancel".equals(numberKey)) {
            inputCount = inputCount > 0 ? inputCount - 1 : 0;
        } else {
            inputCount = inputCount < digitCount ? inputCount + 1 : digitCount;
        }
        if (null != pictureListener) {
            pictureListener.onInput(numberKey);
        }
    }

    private void fireDelete() {
        String number = null;
        if (selectedIndex != -1) {
            number = labels[selectedIndex];
        }
        // Wraps only a full count: with digitCount 4, a count of 4 becomes 0 while 2 stays 2.
        inputCount %= digitCount;
        if (null != pictureListener) {
            pictureListener.onDelete(number);
        }
    }

    // 清除所有选项
    public void clearSelection() {
        selectedIndex = -1;
        invalidate();
    }

    private void fillLabels() {
        for (int i = 0; i < 10; i++) {
            labels[i] = String.valueOf(i);
        }
        labels[10] = "Cancel";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and reports the size from layoutPositions, which is 0
        // by 0 until configure runs.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    private int viewWidth, viewHeight;//绘制视图的宽度和高度

    // 判断touch事件座标落在哪个cell上
    private int pickIndex(float x, float y) {
        // Only a hit updates selectedIndex; a miss leaves the earlier selection in place.
        int index = hitTest(x, y);
        if (index != -1) {
            selectedIndex = index;
            return selectedIndex;
        }
        return -1;
    }

    /**
     * The responsive square is centred in each cell. With a 100 px cell and iconScale 1, realWidth
     * is 80 and diff is 10, so x must lie strictly between point.x + 10 and point.x + 90. Where
     * squares overlap the highest index wins, because the loop does not stop at the first match.
     */
    private int hitTest(float x, float y) {
        // 视图中间部分可响应区域
        float middleScale = this.itemScale * iconScale;
        // 区域大小是布局宽高的 x% * scale
        float realWidth = cellHeight * middleScale;
        // 从布局左上角到真实响应区域的距离
        float diff = (cellHeight - realWidth) / 2;
        int index = -1;
        for (int i = 0; i < 11; i++) {
            // 获取相应选项的点
            final Point point = positions[i];
            // 判断是否点在响应区域
            if (x > point.x + diff && x < point.x + diff + realWidth
                    && y > point.y + diff && y < point.y + diff + realWidth) {
                index = i;
            }
        }
        return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both the private flag and the View enabled state must allow input, and returning false
        // refuses the whole gesture.
        if (!enabled || !isEnabled()) {
            return false;
        }
        boolean handle = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPress(event);
                handle = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                handle = true;
                break;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                handle = true;
                break;
        }
        return handle;
    }

    // 手指抬起时，输入密码
    private void release() {
        // fireDelete must run before clearSelection, because it reads selectedIndex to report the
        // lifted key.
        fireDelete();
        clearSelection();
    }

    private int lastIndex = -1;//上一次选中的位置

    private void onPress(MotionEvent event) {
        // Starting from no selection means a press outside every key leaves selectedIndex at -1.
        clearSelection();
        int index = pickIndex(event.getX(), event.getY());
        if (index != -1) {
            // Seeds lastIndex so that onMove does not enter the pressed key a second time.
            lastIndex = index;
            float left = positions[index].x;//选中按钮的左边距
            float top = positions[index].y;//选中按钮的顶边距
            fireInput();
            // 使touch区域的view无效从而触发其onDraw()方法
            invalidate((int) left, (int) top, (int) (left + cellWidth), (int) (top + cellHeight));
            if (vibrate) {
                // These flags bypass the view and system haptic settings, so only the stored
                // VIBRATE_FEEDBACK preference decides.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    private void onMove(MotionEvent event) {
        // With no previous key these stay at 0,0, so the dirty rectangle below stretches to the
        // view origin.
        float lastLeft = 0, lastTop = 0;
        // pickIndex moves the highlight even when nothing is entered. Input fires only while the
        // count is below digitCount and the finger reaches a key other than the last one.
        int index = pickIndex(event.getX(), event.getY());
        // 如果已经输入数字的个数小于用户选择最大的个数
        if (inputCount < digitCount
                && index != -1 && lastIndex != index) {
            if (lastIndex != -1) {
                lastLeft = positions[lastIndex].x;//上次选中按钮的左边距
                lastTop = positions[lastIndex].y;//上次选中按钮的顶边距
            }
            // lastIndex moves onto Cancel too, so gliding over Cancel never enters it but lets the
            // finger re-enter the key it just left.
            lastIndex = index;
            if (labels[index].equals("Cancel")) {
                return;
            }
            float left = positions[index].x;//选中按钮的左边距
            float top = positions[index].y;//选中按钮的顶边距
            // The dirty rectangle covers both cells plus half a cell of margin. A last key at 0,0
            // and a new key at 200,100 with 100 px cells give -50,-50 to 350,250.
            int minx = (int) (Math.min(lastLeft, left) - cellWidth * 0.5f);
            int miny = (int) (Math.min(lastTop, top) - cellHeight * 0.5f);
            int maxx = (int) (Math.max(lastLeft, left) + cellWidth * 1.5f);
            int maxy = (int) (Math.max(lastTop, top) + cellHeight * 1.5f);
            fireInput();
            // 使touch区域的view无效从而触发其onDraw()方法
            invalidate(minx, miny, maxx, maxy);
            if (vibrate) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception while drawing is swallowed, leaving the rest of that frame undrawn.
        try {
            // Resetting on each frame restores alpha 255 and clears the colour filter before the
            // flags are set again.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            for (int i = 0; i < 11; i++) {
                if (selectedIndex == i) {
                    drawItem(canvas, positions[i], true, labels[i], i);
                } else {
                    drawItem(canvas, positions[i], false, labels[i], i);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void drawItem(Canvas canvas, Point point, boolean selected, String label, int index) {
        Bitmap bitmap;
        boolean isCancel = false;
        if ("Cancel".equals(label)) {
            if (!this.cancelVisible) {
                return;
            } else {
                isCancel = true;
            }
        }
        // While nothing has been entered, the Cancel cell shows the Back icon instead.
        if (isCancel && inputCount == 0) {
            bitmap = this.bitmaps.get("Back");
        } else {
            bitmap = this.bitmaps.get(label);
        }
        // A digit whose picture could not be decoded has no bitmap: that cell stays empty.
        if (bitmap == null) {
            return;
        }

        //原始数字
        bitmapWidth = (bitmap.getWidth());
        bitmapHeight = (bitmap.getHeight());
        //按当前布局尺寸，计算出等比绽放尺寸
        float drawWidth = cellWidth;
        float drawHeight = cellHeight;
        //计算出ScaleX，ScaleY,Cancel为0.6
        float newScaleX = (isCancel ? 0.6f : 1.0f) * drawWidth / bitmapWidth * iconScale;
        float newScaleY = (isCancel ? 0.6f : 1.0f) * drawHeight / bitmapHeight * iconScale;
        // These margins centre the unscaled bitmap in the cell and may be negative: (100 - 200) /
        // 2 = -50.
        int marginSelf = (int) ((drawWidth - bitmapWidth) / 2);
        int marginSelfH = (int) ((drawHeight - bitmapHeight) / 2);
        // 绘制背景
        this.matrix.setTranslate(point.x + marginSelf, point.y + marginSelfH);
        this.matrix.preTranslate(bitmapWidth / 2, bitmapHeight / 2);
        this.matrix.preScale(newScaleX, newScaleY);
        this.matrix.preTranslate(-bitmapWidth / 2, -bitmapHeight / 2);
        // 如果设置了按下监听,交由回调处理
        if (null == pressedListener) {
            // When dimUnselected is set, the selected key is drawn at alpha 150 of 255 and every
            // other key fully opaque.
            if (dimUnselected) {
                if (selected) {
                    paint.setAlpha(150);
                } else {
                    paint.setAlpha(255);
                }
            }
            canvas.drawBitmap(bitmap, this.matrix, paint);
        } else {
            // With a pressed listener set, this view draws nothing itself. The draw listener gets
            // enough values to rebuild the same matrix.
            if (null != drawListener) {
                drawListener.onPictureDraw(index,
                        (int) (point.x + marginSelf), (int) (point.y + marginSelfH),
                        bitmapWidth, bitmapHeight, newScaleX, newScaleY, bitmap);
            }
            if (selected && null != pressedListener) {
                pressedListener.onPicturePressed(index);
            }
        }
    }

    // 重新设置scale
    public void setScale(float scale) {
        // Only stores the value and redraws; cell size, positions and measured size change only
        // when configure runs init.
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this the map is empty, so a reattached view draws no keys until configure reloads
        // them.
        recycleBitmaps();
    }

    /**
     * 回收位图，并从缓存中移除它们
     */
    public void recycleBitmaps() {
        // Recycles each digit, Cancel and Back bitmap not yet recycled, then empties the map so
        // that drawItem finds null rather than a recycled bitmap.
        try {
            for (int i = 0; i < 10; i++) {
                Bitmap bitmap = this.bitmaps.get(String.valueOf(i));
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            Bitmap cancel = this.bitmaps.get("Cancel");
            if (cancel != null && !cancel.isRecycled()) {
                cancel.recycle();
            }

            Bitmap back = this.bitmaps.get("Back");
            if (back != null && !back.isRecycled()) {
                back.recycle();
            }

            this.bitmaps.clear();
        } catch (Exception ignored) {
        }
    }
}
