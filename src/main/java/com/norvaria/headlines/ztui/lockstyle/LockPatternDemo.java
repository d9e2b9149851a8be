/*
 * Previews a pattern-lock skin on a disabled pattern view. The constructor fills the inherited
 * selected grid and pattern list with a fixed five-cell sample, and LockPatternView draws it with
 * whatever skin is set. save turns skinNormal and skinPressed into one PNG file each at the paths
 * the lock screen reads.
 */
package com.norvaria.headlines.ztui.lockstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.ztui.LockPatternView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A still pattern lock showing a drawn sample pattern (an "L"), so both pictures of the chosen
 * skin are seen. save() writes the skin to the pattern pictures the lock screen reads
 * (LockerUtils.getPatternNormalPath / getPatternMaskPath).
 */
public class LockPatternDemo extends LockPatternView {

    public LockPatternDemo(Context context) {
        this(context, null);
    }

    public LockPatternDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
        configure(true, 0.5f);
        // Each pair is set in the selected grid and appended to pattern in the same order: three
        // cells with first index 0 to 2, then two more at first index 2.
        int[][] sample = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}};
        for (int[] cell : sample) {
            selected[cell[0]][cell[1]] = true;
            pattern.add(new PluginItem(cell[0], cell[1]));
        }
    }

    /** Back to the plain dots. */
    public void resetStyle() {
        // Keeps the current scale so the preview does not change size.
        setDefaultStyle(true, scale);
    }

    /** Writes the shown skin's pictures for the lock screen; the plain look removes them. */
    public void save() {
        writePicture(skinNormal, LockerUtils.getPatternNormalPath(context));
        writePicture(skinPressed, LockerUtils.getPatternMaskPath(context));
    }

    private void writePicture(Bitmap bitmap, String path) {
        File file = new File(path);
        // A missing or recycled bitmap means there is no skin picture, so the old file is deleted
        // and nothing is written.
        if (bitmap == null || bitmap.isRecycled()) {
            file.delete();
            return;
        }
        // PNG ignores the quality value of 100. Try-with-resources closes the stream even if
        // compress throws, and an IOException is only logged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error("LockPatternDemo", e.getMessage());
        }
    }
}
