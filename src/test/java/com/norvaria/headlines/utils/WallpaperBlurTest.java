/*
 * Saves a plain 80x120 blue bitmap where the app keeps its background, asks LockerUtils to blur
 * it, and checks that the result is cached in ImageLoader under KEY_WALLPAPER_BLUR.
 */
package com.norvaria.headlines.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.norvaria.headlines.utils.image.ImageLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperBlurTest {

    @Test
    public void savedBackgroundIsBlurredIntoTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap wallpaper = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        LockerUtils.saveBitmapBuffered(LockerUtils.getBackgroundPath(context), wallpaper);
        LockerUtils.applyBlurAndCache(context, null);
        Bitmap blurred = ImageLoader.getInstance(context).getBitmap("KEY_WALLPAPER_BLUR");
        assertNotNull(blurred);
        // 80 / 4 = 20 and 120 / 4 = 30: the cached image is a quarter of the saved one on each
        // side.
        assertEquals(20, blurred.getWidth());
        assertEquals(30, blurred.getHeight());
    }
}
