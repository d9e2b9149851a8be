/*
 * Positional lookup tables shared by the app's screens. Each array is read by an index that some
 * other value supplies, such as a tab position, a style number, a palette row and shade, or the
 * UNLOCK_MODE preference. Arrays that are read together must keep the same length and order. The
 * two category lists run in parallel, except that the tab list puts the VIP tab at index 0.
 * themeColors and themeAccents share their [row][shade] shape, and each entry of
 * defaultPatternTitles names the skin group at the same index of defaultPatternResources.
 * calculatorPackage is the one field that is not final, so its value can change while the app
 * runs.
 */
package com.norvaria.headlines.utils;

import com.norvaria.headlines.R;

import java.io.File;

/**
 * Values shared across the app.
 */
public class AppConstants {

    /** The app's folder on external storage, between separators. */
    public static final String STORAGE_DIR = File.separator + "Headlines" + File.separator;

    /** Wallpaper categories as the wallpaper server names them. */
    public static final String[] categories = {"hot", "love", "animal", "flower", "landscape", "festival", "other"};

    /** The categories of the wallpaper tab, one per tab title; index 0 is the VIP tab. */
    public static final String[] WALLPAPER_CATEGORIES = {"vip", "love", "animal", "flower", "landscape", "festival", "other"};

    /** Theme colours by palette row and shade; themeAccents holds the matching accents. */
    public static final int[][] themeColors = {
            {0xFFFFEBEE, 0xFFFFCDD2, 0xFFEF9A9A, 0xFFE57373, 0xFFEF5350, 0xFFF44336, 0xFFE53935, 0xFFD32F2F},
            {0xFFE8EAF6, 0xFFC5CAE9, 0xFF9FA8DA, 0xFF7986CB, 0xFF5C6BC0, 0xFF3F51B5, 0xFF3949AB, 0xFF303F9F},
            {0xFFE0F2F1, 0xFFB2DFDB, 0xFF80CBC4, 0xFF4DB6AC, 0xFF26A69A, 0xFF009688, 0xFF00897B, 0xFF00796B}};
    /**
     * Same 3 x 8 shape as themeColors, so the pair at one [row][shade] gives a theme colour and
     * its accent, the two values applyThemeColors stores. Within a row each accent covers two
     * neighbouring shades: shades 0 and 1 read the same value, as do 6 and 7. A row or shade added
     * to one array needs its match at the same place in the other, or the lookup goes out of
     * bounds.
     */
    public static final int[][] themeAccents = {
            {0xFFFF8A80, 0xFFFF8A80, 0xFFFF5252, 0xFFFF5252, 0xFFFF1744, 0xFFFF1744, 0xFFD50000, 0xFFD50000},
            {0xFF8C9EFF, 0xFF8C9EFF, 0xFF536DFE, 0xFF536DFE, 0xFF3D5AFE, 0xFF3D5AFE, 0xFF304FFE, 0xFF304FFE},
            {0xFFA7FFEB, 0xFFA7FFEB, 0xFF64FFDA, 0xFF64FFDA, 0xFF1DE9B6, 0xFF1DE9B6, 0xFF00BFA5, 0xFF00BFA5}};

    /** The preview of each unlock style in the style picker, indexed by style number. */
    public static final int[] stylePreviews = {R.drawable.style_preview_slide, R.drawable.style_preview_pattern,
            R.drawable.style_preview_mix_pattern, R.drawable.style_preview_ppicture, R.drawable.style_preview_number,
            R.drawable.style_preview_picture, R.drawable.style_preview_lpicture, R.drawable.style_preview_circle,
            R.drawable.style_preview_gpicture};

    /**
     * The built-in pattern skins: by category, each skin's cell at rest and touched
     * ({normal, pressed}).
     */
    public static final int[][][] defaultPatternResources = {
            {{R.drawable.pattern_classic_1_normal, R.drawable.pattern_classic_1_pressed},
                    {R.drawable.pattern_classic_2_normal, R.drawable.pattern_classic_2_pressed}},
            {{R.drawable.pattern_heart_1_normal, R.drawable.pattern_heart_1_pressed},
                    {R.drawable.pattern_heart_2_normal, R.drawable.pattern_heart_2_pressed}},
            {{R.drawable.pattern_star_1_normal, R.drawable.pattern_star_1_pressed},
                    {R.drawable.pattern_star_2_normal, R.drawable.pattern_star_2_pressed}},
            {{R.drawable.pattern_flower_1_normal, R.drawable.pattern_flower_1_pressed},
                    {R.drawable.pattern_flower_2_normal, R.drawable.pattern_flower_2_pressed}}};

    /** The tab title of each built-in pattern category. */
    public static final String[] defaultPatternTitles = {"Classic", "Heart", "Star", "Flower"};

    // core1: the lock window
    /** The lock screen's root layout by UNLOCK_MODE: 0 the horizontal workspace, 1 the vertical one. */
    public static final int[] lockLayouts = {R.layout.layout_lockscreen_horizontal, R.layout.layout_lockscreen_vertical};

    /** The calculator the lock screen opens; the tool page replaces it with the one installed. */
    public static String calculatorPackage = "com.android.calculator2";
}
