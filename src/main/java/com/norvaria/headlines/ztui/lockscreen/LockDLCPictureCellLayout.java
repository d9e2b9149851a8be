/*
 * Runs a picture keypad lock: it builds one DigitView indicator per password digit and turns the
 * LockPictureView keypad callbacks into a typed entry held in enteredPassword. onInput adds a key
 * or, on "Cancel", drops the last one. onDelete, which fires on release, checks the entry once it
 * reaches exactly passwordDigit characters. A match calls unlock; a miss clears, shakes and counts
 * a failure after 250 ms. The inherited addingDigits flag links input to updateDigitViews, which
 * animates only while digits are being added. scaleLayout reuses the preference keys that
 * applyStyle picked, so it reads the same settings.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.DigitView;
import com.norvaria.headlines.ztui.LockPictureView;

/**
 * Picture keypad lock. Its font-color and picture-scale preference keys come from one of three key
 * sets, chosen by unlockStyle.
 */
public class LockDLCPictureCellLayout extends PasscodeLockView {

    private LockPictureView pictureLocker;
    private LinearLayout digitLinearLayout;

    /**
     * Holds the typed characters; its length drives the indicator row. It is cleared after a wrong
     * full entry and whenever it grows past passwordDigit.
     */
    private String enteredPassword = "";
    /**
     * applyStyle sets this key and pictureScaleKey; any style other than 5, 6 or 7 leaves both
     * unchanged. scaleLayout reads them again later.
     */
    private String fontColorKey = "";
    private String pictureScaleKey = "";
    /**
     * Only a Cancel that removes a digit clears this flag; adding digits leaves it set.
     */
    private boolean cancelArmed = false;

    public LockDLCPictureCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    /**
     * Runs from onFinishInflate, so passwordDigit and unlockStyle must already hold their final
     * values by then.
     */
    private void setupViews() {
        digitLinearLayout = findViewById(R.id.digit_linear);
        // updateDigitViews casts children 0 to passwordDigit-1 to DigitView, so the row must hold
        // these views at exactly those positions.
        for (int i = 0; i < passwordDigit; i++) {
            DigitView digit = new DigitView(context);
            digitLinearLayout.addView(digit, i);
        }
        pictureLocker = findViewById(R.id.digit_locker);
        pictureLocker.setPasswordDigit(passwordDigit);
        applyStyle(unlockStyle);
    }

    private void applyStyle(int style) {
        switch (style) {
            case 5:
                fontColorKey = "PICTURE_FONT_COLOR";
                pictureScaleKey = "PICTURE_PICTURE_SCALE";
                break;
            case 6:
                fontColorKey = "LPICTURE_FONT_COLOR";
                pictureScaleKey = "LPICTURE_PICTURE_SCALE";
                break;
            case 7:
                fontColorKey = "CIRCLE_FONT_COLOR";
                pictureScaleKey = "CIRCLE_PICTURE_SCALE";
                break;
        }
        // The title shares the keypad's font-color key and falls back to white.
        enterPasscodeView.setTextColor(basePrefs.getInt(fontColorKey, context.getResources().getColor(android.R.color.white)));
        // 0.8f is the base cell scale that scaleLayout multiplies; the picture scale defaults to
        // 1.
        pictureLocker.configure(
                style,
                0.8f,
                basePrefs.getFloat(pictureScaleKey, 1f),
                basePrefs.getInt(fontColorKey, Color.WHITE),
                true);
        pictureLocker.setOnPictureListener(new LockPictureView.OnPictureListener() {
            @Override
            public void onInput(String digit) {
                // Null or empty input changes nothing, but the row is still refreshed.
                if (!TextUtils.isEmpty(digit)) {
                    if ("Cancel".equals(digit)) {
                        addingDigits = false;
                        if (enteredPassword.length() > 0) {
                            cancelArmed = false;
                            // Drops the last character, e.g. "123" becomes "12".
                            enteredPassword = enteredPassword
                                    .substring(0, enteredPassword.length() - 1);
                        } else {
                            // Cancel on an empty entry: the next cancel release resets
                            cancelArmed = true;
                            enteredPassword = "";
                        }
                    } else {
                        addingDigits = true;
                        // Nothing caps the length here; onDelete handles an entry longer than
                        // passwordDigit.
                        enteredPassword = enteredPassword + digit;
                    }
                }

                updateDigitViews(enteredPassword.length());
            }

            @Override
            public void onDelete(String text) {
                if (cancelArmed && !TextUtils.isEmpty(text) && "Cancel".equals(text)) {
                    resetPassword();
                } else if (enteredPassword.length() == passwordDigit) {
                    if (passwordHelper.checkPassword(enteredPassword)
                            || (timePasscode && LockerUtils.isCurrentTime(context, enteredPassword))) {
                        unlock();
                    } else {
                        // The wrong full entry stays on screen for 250 ms before this runnable
                        // clears it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enteredPassword = "";
                                updateDigitViews(enteredPassword.length());
                                shakeView(digitLinearLayout);
                                // failureCount counts failures. With showForgetPassword on, the
                                // fourth failure fires the error listener and restarts the count
                                // at 0.
                                failureCount += 1;
                                if (showForgetPassword && failureCount >= 4) {
                                    failureCount = 0;
                                    if (passwordErrorListener != null) {
                                        passwordErrorListener.onPasswordError(autoStartDiy);
                                    }
                                }
                            }
                        }, 250);
                    }
                } else if (enteredPassword.length() > passwordDigit) {
                    // Overflow clears the entry without counting a failure or calling the error
                    // listener.
                    enteredPassword = "";
                    updateDigitViews(0);
                }
            }
        });
    }

    /**
     * Fills the first length indicators and empties the rest. For example, with passwordDigit 4
     * and length 2, indicators 0 and 1 are filled, and 1 animates only if addingDigits is set; 2
     * and 3 are empty. Any length at or above passwordDigit fills all of them.
     */
    private void updateDigitViews(int length) {
        for (int i = 0; i < passwordDigit; i++) {
            DigitView digit = (DigitView) digitLinearLayout.getChildAt(i);
            if (i < length) {
                digit.setmHasPut(true);
                if (i == length - 1 && addingDigits) {
                    digit.animateInput();
                }
            } else {
                digit.setmHasPut(false);
            }
        }
    }

    /**
     * Builds each value again from preferences, so repeated calls do not compound. For example,
     * cellScale 1.25 gives a cell scale of 1.0, and a stored scale of 1.2 with picScale 0.5 gives
     * 0.6. Before inflation pictureLocker is null and nothing happens.
     */
    public void scaleLayout(float cellScale, float picScale) {
        if (pictureLocker != null) {
            pictureLocker.configure(
                    unlockStyle,
                    0.8f * cellScale,
                    basePrefs.getFloat(pictureScaleKey, 1f) * picScale,
                    basePrefs.getInt(fontColorKey, Color.WHITE),
                    true);
        }
    }
}
