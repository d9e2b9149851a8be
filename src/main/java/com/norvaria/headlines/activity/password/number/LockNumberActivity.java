/*
 * Builds a PIN keypad whose length is read once from preferences, collects key presses into
 * enteredPassword and fills one DigitView for each typed digit. When the entry is full,
 * onPasswordEntered either checks it through lockChecker or runs the two-entry setup held in
 * firstPassword. refuse resets the entry after a short pause. Picture styles first run
 * LockPictureSetupActivity for a result, and the setup ends if that screen does not return OK.
 */
package com.norvaria.headlines.activity.password.number;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.password.picture.LockPictureSetupActivity;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.ztui.DigitView;
import com.norvaria.headlines.ztui.LockNumberView;

/**
 * PIN of the digit unlock styles. Set-up: the new PIN (UNLOCK_PASSWORD_DIGIT digits) is entered
 * twice and handed to lockSettings. With verify_password the stored PIN is checked instead, and
 * the screen goes on by VERIFY_TYPE (1 set-up of the picked style, 2 password settings, 3 app lock)
 * or answers OK to its caller.
 */
public class LockNumberActivity extends BaseActivity {
    private TextView titleView;
    private LinearLayout digitLayout;
    private LockNumberView numberLocker;
    /**
     * Runs the delayed reset posted by refuse. Its callbacks are removed in onDestroy.
     */
    private final Handler handler = new Handler();
    private int passwordDigit;
    private int unlockStyle;
    private boolean verifyMode;
    /**
     * Starts empty and never grows past passwordDigit characters.
     */
    private String enteredPassword = "";
    /** The first entry of the new PIN, waiting for its repeat; null until then. */
    private String firstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_number);
        Intent intent = getIntent();
        // The style is 4 when the caller passes none.
        unlockStyle = intent.getIntExtra("UNLOCK_STYLE", 4);
        verifyMode = intent.getBooleanExtra("verify_password", false);
        if (verifyMode) {
            setTitle(R.string.password_verify_title);
        } else if (intent.getBooleanExtra("PASSWORD_SET_TITLE", false)) {
            setTitle(R.string.password_set_new_title);
        } else {
            setTitle(R.string.password_set_title);
        }
        // Read only once, so a later change to the preference does not resize this keypad.
        passwordDigit = preferences.getInt("UNLOCK_PASSWORD_DIGIT", 4);

        titleView = (TextView) findViewById(R.id.tv_password_title);
        titleView.setText(verifyMode ? R.string.password_enter_old : R.string.password_enter_new);
        digitLayout = (LinearLayout) findViewById(R.id.digit_linear);
        // The indicators are added in order, so child i stands for the i-th typed digit, as
        // updateDigitViews expects.
        for (int i = 0; i < passwordDigit; i++) {
            digitLayout.addView(new DigitView(this), i);
        }
        if (verifyMode) {
            View forgot = findViewById(R.id.tv_forgot_password);
            forgot.setVisibility(View.VISIBLE);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForgotPassword();
                }
            });
        }
        numberLocker = (LockNumberView) findViewById(R.id.digit_locker);
        numberLocker.setPasswordDigit(passwordDigit);
        numberLocker.setOnDigitListener(new LockNumberView.OnDigitListener() {
            @Override
            public void onInput(String digit) {
                // An empty key value is ignored completely, so it neither edits the entry nor
                // refreshes the indicators.
                if (TextUtils.isEmpty(digit)) {
                    return;
                }
                // Cancel deletes the last digit. Other keys append only while the entry is short,
                // so with 4 digits a fifth press is dropped.
                if ("Cancel".equals(digit)) {
                    if (enteredPassword.length() > 0) {
                        enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
                    }
                } else if (enteredPassword.length() < passwordDigit) {
                    enteredPassword = enteredPassword + digit;
                }
                // Animates the indicator at the end of the entry, after a deletion as well. For
                // example, deleting from 3 digits to 2 animates the second indicator.
                updateDigitViews(true);
            }

            @Override
            public void onInputFinished(String digit) {
                // The key shows Back while nothing is entered: it leaves the screen.
                if ("Cancel".equals(digit) && enteredPassword.length() == 0 && firstPassword == null) {
                    finish();
                } else if (enteredPassword.length() == passwordDigit) {
                    onPasswordEntered(enteredPassword);
                }
            }
        });
        // Leaving before the PIN is set reports a cancel.
        setResult(RESULT_CANCELED, intent);
        // the picture keypads get their pictures first
        if (!verifyMode && (UnlockStyleUtils.isPictureStyle(unlockStyle) || UnlockStyleUtils.isGPictureStyle(unlockStyle))) {
            // Request code 1 links this launch to the check in onActivityResult.
            startActivityForResult(new Intent(this, LockPictureSetupActivity.class).putExtra("UNLOCK_STYLE", unlockStyle), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // leaving the pictures leaves the set-up
        if (requestCode == 1 && resultCode != RESULT_OK) {
            finish();
        }
    }

    private void updateDigitViews(boolean animate) {
        int length = enteredPassword.length();
        for (int i = 0; i < passwordDigit; i++) {
            DigitView digit = (DigitView) digitLayout.getChildAt(i);
            // Indicators below the entry length are drawn filled and the rest empty, so a shorter
            // entry empties the trailing ones.
            digit.setmHasPut(i < length);
            // For an empty entry, length - 1 is -1, so no indicator animates.
            if (animate && i == length - 1) {
                digit.animateInput();
            }
        }
    }

    private void onPasswordEntered(String password) {
        if (verifyMode) {
            // Verify mode takes a single entry, with no repeat step.
            if (lockChecker.checkPassword(password)) {
                onVerified();
            } else {
                refuse(R.string.password_wrong);
            }
        } else if (firstPassword == null) {
            // The first entry is stored, then the screen clears and asks for the PIN again.
            firstPassword = password;
            clearEntry();
            titleView.setText(R.string.password_enter_again);
        } else if (firstPassword.equals(password)) {
            // Both entries match, so the chosen style, a password style of 1 and the PIN itself go
            // into lockSettings before finishSetup runs.
            lockSettings.unlockStyle = unlockStyle;
            lockSettings.unlockPasswordStyle = 1;
            lockSettings.nameText = password;
            finishSetup();
        } else {
            // A mismatch also drops the first entry, so the user starts again with two new
            // entries.
            firstPassword = null;
            refuse(R.string.password_not_match);
        }
    }

    /** Keeps the last indicator filled for 250 ms, then clears the entry and shakes the row. */
    private void refuse(final int messageId) {
        // The keypad is disabled during the pause, so no digit can be added to an entry that is
        // about to be cleared.
        numberLocker.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                numberLocker.setEnabled(true);
                clearEntry();
                titleView.setText(messageId);
                shakeView(digitLayout);
            }
        }, 250);
    }

    private void clearEntry() {
        enteredPassword = "";
        updateDigitViews(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending reset from refuse, which would otherwise touch the views of a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
