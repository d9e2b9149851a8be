/*
 * Runs a numeric keypad lock. LockNumberView reports each key press through onInput and each
 * release through onInputFinished. Presses build enteredPassword, or on "Cancel" remove its last
 * digit, while a DigitView row shows how many digits are in. Releases check a complete entry
 * against the stored password or, with timePasscode on, the current time. A wrong entry is cleared
 * 250 ms later and counted. cancelArmed links the two callbacks: a Cancel press on an empty entry
 * arms it, and the matching release calls resetPassword.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.DigitView;
import com.norvaria.headlines.ztui.LockNumberView;

public class LockNumberCellLayout extends PasscodeLockView {

    private LinearLayout digitLinearLayout;
    private LockNumberView numberLocker;

    /**
     * The typed digits; its length drives the indicator row and decides when the check runs.
     */
    private String enteredPassword = "";
    /**
     * Only a Cancel that removes a digit clears this flag; adding digits leaves it set.
     */
    private boolean cancelArmed = false;

    public LockNumberCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    private void setupViews() {
        digitLinearLayout = findViewById(R.id.digit_linear);
        // updateDigitViews casts children 0 to passwordDigit-1 to DigitView, so this row must hold
        // exactly these views at those positions.
        for (int i = 0; i < passwordDigit; i++) {
            DigitView digit = new DigitView(context);
            digitLinearLayout.addView(digit, i);
        }
        numberLocker = findViewById(R.id.digit_locker);
        numberLocker.setPasswordDigit(passwordDigit);
        setupNumberListener();
    }

    private void setupNumberListener() {
        // DIGIT_COLOR colors both the title and the keypad, falling back to white; scaleNumber
        // reads it again.
        enterPasscodeView.setTextColor(basePrefs.getInt("DIGIT_COLOR", context.getResources().getColor(android.R.color.white)));
        numberLocker.configure(basePrefs.getInt("DIGIT_COLOR", context.getResources().getColor(android.R.color.white)), 1f);
        numberLocker.setOnDigitListener(new LockNumberView.OnDigitListener() {

            @Override
            public void onInput(String digit) {
                // A null or empty key changes nothing, but the row is still refreshed.
                if (!TextUtils.isEmpty(digit)) {
                    if ("Cancel".equals(digit)) {
                        addingDigits = false;
                        if (enteredPassword.length() > 0) {
                            cancelArmed = false;
                            // Removes the last digit, e.g. "4712" becomes "471".
                            enteredPassword = enteredPassword
                                    .substring(0, enteredPassword.length() - 1);
                        } else {
                            // Cancel on an empty entry: the next cancel release resets
                            cancelArmed = true;
                            enteredPassword = "";
                        }
                    } else {
                        addingDigits = true;
                        // Appends with no length check; onInputFinished clears an entry that has
                        // grown past passwordDigit.
                        enteredPassword = enteredPassword + digit;
                    }
                }

                updateDigitViews(enteredPassword.length());
            }

            @Override
            public void onInputFinished(String digit) {
                // Resets only when the earlier Cancel press found the entry empty.
                if (cancelArmed && !TextUtils.isEmpty(digit) && "Cancel".equals(digit)) {
                    resetPassword();
                } else if (enteredPassword.length() == passwordDigit) {
                    if (passwordHelper.checkPassword(enteredPassword)
                            || (timePasscode && LockerUtils.isCurrentTime(context, enteredPassword))) {
                        unlock();
                    } else {
                        // The wrong entry stays visible for 250 ms, then the runnable clears it
                        // and shakes the row.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enteredPassword = "";
                                updateDigitViews(enteredPassword.length());
                                shakeView(digitLinearLayout);
                                // failureCount counts failures. With showForgetPassword on, the
                                // fourth failure fires the error listener and restarts the count.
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
                    // Overflow clears the entry without counting a failure.
                    enteredPassword = "";
                    updateDigitViews(0);
                }
            }

        });
    }

    /**
     * Fills indicators below length and empties the rest; only the newest one animates, and only
     * while addingDigits is set. For example, length 3 of 4 fills 0 to 2 and animates 2.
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
     * Passes the scale as given, not multiplied, with the color read again from preferences; the
     * call does nothing before inflation.
     */
    public void scaleNumber(float scale) {
        if (numberLocker != null) {
            numberLocker.configure(basePrefs.getInt("DIGIT_COLOR", context.getResources().getColor(android.R.color.white)), scale);
        }
    }
}
