/*
 * Maps the stored unlock-style numbers to the kind of password each style keeps and to the screen
 * that sets it up. It also answers small yes/no checks on style numbers. getStyleIntent looks up a
 * class name in a table indexed by style number. getDigitIntent and getPatternIntent first check
 * the style's password kind through getPasswordStyle, then build on getStyleIntent. Nothing is
 * stored: every method works only from its arguments.
 */
package com.norvaria.headlines.utils;

import android.content.Context;
import android.content.Intent;

/**
 * What the stored unlock style (UNLOCK_STYLE) and password style (UNLOCK_PASSWORD_STYLE) numbers
 * mean, and the screen that sets up or checks each unlock style.
 *
 * Unlock styles: 0 slide (no password), 1 pattern, 2 mix pattern, 3 pattern on pictures,
 * 4 number pad, 5 picture keys, 6 large picture keys, 7 circle picture keys, 8 picture grid.
 * Password styles: 0 none, 1 digits (styles 4 to 8), 2 pattern (styles 1 to 3).
 */
public class UnlockStyleUtils {

    private static final int PASSWORD_NONE = 0;
    private static final int PASSWORD_DIGIT = 1;
    private static final int PASSWORD_PATTERN = 2;

    /** The screen that draws, checks and renews the pattern of every pattern style. */
    private static final String PATTERN_ACTIVITY = "com.norvaria.headlines.activity.password.pattern.LockPatternSetupActivity";

    /**
     * The screen that sets up (or, with verify_password, checks) each unlock style; null for none.
     * The plain pattern sets up on its skin screen (LockPatternActivity), which asks for the pattern
     * while none is stored; the other pattern styles share the pattern screen. The picture styles
     * keep a digit PIN and set it on the number pad.
     */
    private static final String[] STYLE_ACTIVITIES = {
            null,
            "com.norvaria.headlines.activity.password.pattern.LockPatternActivity",
            PATTERN_ACTIVITY,
            PATTERN_ACTIVITY,
            "com.norvaria.headlines.activity.password.number.LockNumberActivity",
            "com.norvaria.headlines.activity.password.number.LockNumberActivity",
            "com.norvaria.headlines.activity.password.number.LockNumberActivity",
            "com.norvaria.headlines.activity.password.number.LockNumberActivity",
            "com.norvaria.headlines.activity.password.number.LockNumberActivity"};

    /** True for the slide style, which has no password. */
    public static boolean isSlideStyle(int unlockStyle) {
        return unlockStyle == 0;
    }

    /** True when no password is set for the password style. */
    public static boolean isCommonStyle(int passwordStyle) {
        return passwordStyle == PASSWORD_NONE;
    }

    public static boolean isDigitStyle(int passwordStyle) {
        return passwordStyle == PASSWORD_DIGIT;
    }

    public static boolean isPatternStyle(int passwordStyle) {
        return passwordStyle == PASSWORD_PATTERN;
    }

    /** The password style an unlock style keeps its password in. */
    private static int getPasswordStyle(int unlockStyle) {
        // Style 2 gives pattern and style 6 gives digit; 0, negative numbers and 9 or more give
        // none.
        if (unlockStyle >= 1 && unlockStyle <= 3) {
            return PASSWORD_PATTERN;
        } else if (unlockStyle >= 4 && unlockStyle <= 8) {
            return PASSWORD_DIGIT;
        }
        return PASSWORD_NONE;
    }

    /** Each style's screen answers with the style number as its request code. */
    public static int getRequestCode(int unlockStyle) {
        // The style number doubles as the request code, so a result can be matched back to its
        // style without a table.
        return unlockStyle;
    }

    /**
     * The set-up screen of the unlock style, told the style in UNLOCK_STYLE; null for a style with
     * no screen.
     */
    public static Intent getStyleIntent(Context context, int unlockStyle) {
        // Out-of-range numbers, such as 9 or -1, and style 0 with its null entry all give null
        // instead of an index error.
        if (unlockStyle < 0 || unlockStyle >= STYLE_ACTIVITIES.length || STYLE_ACTIVITIES[unlockStyle] == null) {
            return null;
        }
        Intent intent = new Intent();
        // The class is named by a string, so a renamed activity is not caught when compiling; it
        // only shows up when the intent is started.
        intent.setClassName(context, STYLE_ACTIVITIES[unlockStyle]);
        // Screens shared by several styles read this number to know which style to show.
        intent.putExtra("UNLOCK_STYLE", unlockStyle);
        return intent;
    }

    /** The screen of a digit unlock style; null if the style keeps no digit password. */
    public static Intent getDigitIntent(Context context, int unlockStyle) {
        // Only styles 4 to 8 pass, and their table entries are all set, so the result here is
        // never null.
        if (!isDigitStyle(getPasswordStyle(unlockStyle))) {
            return null;
        }
        return getStyleIntent(context, unlockStyle);
    }

    /** The pattern screen of a pattern unlock style; null if the style keeps no pattern. */
    public static Intent getPatternIntent(Context context, int unlockStyle) {
        // Only styles 1 to 3 pass, and their table entries are non-null, so getStyleIntent cannot
        // answer null here.
        if (!isPatternStyle(getPasswordStyle(unlockStyle))) {
            return null;
        }
        // The class is replaced by the pattern screen, so style 1 opens LockPatternSetupActivity
        // rather than its table entry, while UNLOCK_STYLE still carries 1.
        return getStyleIntent(context, unlockStyle).setClassName(context, PATTERN_ACTIVITY);
    }

    /** Unlock style 1: the nine-dot pattern. */
    public static boolean isPattern(int unlockStyle) {
        return unlockStyle == 1;
    }

    /** Unlock style 2: the mix pattern. */
    public static boolean isMixPattern(int unlockStyle) {
        return unlockStyle == 2;
    }

    /** Unlock style 3: the pattern drawn over pictures. */
    public static boolean isPPicture(int unlockStyle) {
        return unlockStyle == 3;
    }

    /** Unlock style 4: the number pad. */
    public static boolean isNumber(int unlockStyle) {
        return unlockStyle == 4;
    }

    /** Unlock styles 5, 6 and 7: picture keys (picture, large picture, circle). */
    public static boolean isPictureStyle(int unlockStyle) {
        // The range is inclusive; style 8, the grid, is answered by isGPictureStyle instead.
        return unlockStyle >= 5 && unlockStyle <= 7;
    }

    /** Unlock style 8: the picture grid. */
    public static boolean isGPictureStyle(int unlockStyle) {
        return unlockStyle == 8;
    }

    // core1: the lock window and its manager

    /** True for the circle picture keys style. */
    public static boolean isCircleStyle(int unlockStyle) {
        // Style 7 is also counted by isPictureStyle.
        return unlockStyle == 7;
    }
}
