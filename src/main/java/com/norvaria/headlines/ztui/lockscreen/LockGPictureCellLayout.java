/*
 * Runs a grid picture keypad lock. LockGridPictureView reports integer key codes, and
 * enteredPassword collects them while a row of DigitView indicators mirrors its length. onInput
 * edits the entry and onInputFinished decides: code 10 calls resetPassword, and an entry of
 * exactly passwordDigit characters is checked against the stored password or, with timePasscode
 * on, the current time. A wrong entry is cleared 250 ms later, the row shakes and failureCount
 * rises. Every fourth failure calls the error listener. Colors and picture scale come from the
 * fixed GRID_* preference keys, and scaleLayout reapplies them.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.DigitView;
import com.norvaria.headlines.ztui.LockGridPictureView;

public class LockGPictureCellLayout extends PasscodeLockView {

    private LockGridPictureView gridLocker;
    private LinearLayout digitLinearLayout;

    /**
     * The typed digits as text; its length drives the indicator row.
     */
    private String enteredPassword = "";

    public LockGPictureCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    private void setupViews() {
        digitLinearLayout = findViewById(R.id.digit_linear);
        // updateDigitViews casts children 0 to passwordDigit-1 to DigitView, so these views must
        // fill exactly those positions.
        for (int i = 0; i < passwordDigit; i++) {
            DigitView digit = new DigitView(context);
            digitLinearLayout.addView(digit, i);
        }
        gridLocker = findViewById(R.id.digit_locker);
        gridLocker.setPasswordDigit(passwordDigit);
        setupGridListener();
    }

    private void setupGridListener() {
        enterPasscodeView.setTextColor(basePrefs.getInt("GRID_FONT_COLOR", context.getResources().getColor(android.R.color.white)));
        // Picture scale and key label color come from the grid's preferences; the labels share
        // GRID_FONT_COLOR with the title above.
        gridLocker.configure(1f,
                basePrefs.getFloat("GRID_PICTURE_SCALE", 1f),
                basePrefs.getInt("GRID_FONT_COLOR", Color.WHITE),
                true);
        gridLocker.setOnPictureListener(new LockGridPictureView.OnPictureListener() {
            @Override
            public void onInput(int digit) {
                // 10 clears the entry, 12 deletes the last digit, -1 only refreshes
                if (digit == 10) {
                    enteredPassword = "";
                    updateDigitViews(0);
                } else {
                    // With -1 the entry is left unchanged but the row below is still redrawn.
                    if (digit != -1) {
                        if (digit == 12) {
                            addingDigits = false;
                            if (enteredPassword.length() > 0) {
                                enteredPassword = enteredPassword
                                        .substring(0, enteredPassword.length() - 1);
                            } else {
                                enteredPassword = "";
                            }
                        } else {
                            addingDigits = true;
                            // Any code other than 10, 12 and -1 is appended as its decimal text,
                            // e.g. 3 turns "12" into "123". No length cap applies here.
                            enteredPassword = enteredPassword + digit;
                        }
                    }
                    updateDigitViews(enteredPassword.length());
                }
            }

            @Override
            public void onInputFinished(int digit) {
                // Code 10 on release also calls resetPassword, in addition to the clearing done in
                // onInput.
                if (digit == 10) {
                    resetPassword();
                } else if (enteredPassword.length() == passwordDigit) {
                    // The entry is checked only at exact length. It passes on a stored-password
                    // match or, with timePasscode on, a current-time match from LockerUtils.
                    if (passwordHelper.checkPassword(enteredPassword)
                            || (timePasscode && LockerUtils.isCurrentTime(context, enteredPassword))) {
                        unlock();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enteredPassword = "";
                                updateDigitViews(enteredPassword.length());
                                shakeView(digitLinearLayout);
                                failureCount += 1;
                                // Unlike the other keypad layouts, this threshold does not depend
                                // on showForgetPassword. For example, failures 1 to 3 only shake
                                // the row, and the fourth calls the listener and resets the count
                                // to 0.
                                if (failureCount >= 4) {
                                    failureCount = 0;
                                    if (passwordErrorListener != null) {
                                        passwordErrorListener.onPasswordError(autoStartDiy);
                                    }
                                }
                            }
                        }, 250);
                    }
                } else if (enteredPassword.length() > passwordDigit) {
                    // An entry longer than passwordDigit is cleared without counting a failure.
                    enteredPassword = "";
                    updateDigitViews(0);
                }
            }
        });
    }

    /**
     * Marks indicators below length as filled and the rest as empty. Only the newest filled
     * indicator animates, and only while addingDigits is set, so deleting never animates.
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
     * Both scales are computed again from preferences on each call, e.g. a stored scale of 1.5
     * with picScale 0.8 gives 1.2. The call does nothing before inflation.
     */
    public void scaleLayout(float cellScale, float picScale) {
        if (gridLocker != null) {
            gridLocker.configure(1f * cellScale,
                    basePrefs.getFloat("GRID_PICTURE_SCALE", 1f) * picScale,
                    basePrefs.getInt("GRID_FONT_COLOR", Color.WHITE),
                    true);
        }
    }
}
