/*
 * Drives the password settings screen. Each row either toggles a switch or opens a dialog, and
 * every choice is written to preferences at once, with the time passcode also kept in
 * lockSettings. The delay and PIN length rows show their stored values through updateSummaries,
 * which maps a value back to its entry index and shows nothing for a value that is not listed.
 * Changing the PIN length may start a PIN setup for a result. previousDigit survives recreation in
 * the saved state, so onActivityResult can restore the old length when that setup does not return
 * RESULT_OK.
 */
package com.norvaria.headlines.activity.password;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.QuestionDialogFragment;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;

/**
 * Password settings, opened after the password was verified: the recovery question, the backup
 * password, unlocking by the current time, the delay before the password is asked again, the
 * PIN length and fingerprint unlock.
 */
public class PasswordSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /** Request code of the PIN setup opened after the PIN length changed. */
    private static final int REQUEST_DIGIT_SETUP = 50;
    /** Delays in ms, in the order of password_delay_entries; 0 asks on every unlock. */
    private static final long[] DELAY_TIMES = {0L, 30000L, 60000L, 300000L, 900000L, 1800000L};
    /** PIN lengths, in the order of password_digit_entries. */
    private static final int[] DIGITS = {4, 6};

    private SwitchCompat timePasscodeSwitch;
    private SwitchCompat fingerprintSwitch;
    private TextView delaySummary;
    private TextView digitSummary;
    /** The PIN length before a change, restored when the new PIN is not set. */
    private int previousDigit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        // On first creation previousDigit stays 0. It matters only after changeDigit sets it
        // before starting the setup. After recreation the saved value returns, or 4 if the key is
        // missing.
        if (savedInstanceState != null) {
            previousDigit = savedInstanceState.getInt("PREVIOUS_DIGIT", 4);
        }

        // Every row sends its tap to onClick. The two switch rows only toggle their switch, which
        // then runs onCheckedChanged.
        findViewById(R.id.rl_setting_question).setOnClickListener(this);
        findViewById(R.id.rl_setting_backup).setOnClickListener(this);
        findViewById(R.id.rl_setting_time_passcode).setOnClickListener(this);
        findViewById(R.id.rl_setting_delay).setOnClickListener(this);
        findViewById(R.id.rl_setting_digit).setOnClickListener(this);
        findViewById(R.id.rl_setting_fingerprint).setOnClickListener(this);
        delaySummary = (TextView) findViewById(R.id.tv_setting_delay_summary);
        digitSummary = (TextView) findViewById(R.id.tv_setting_digit_summary);

        // Any nonzero value means on.
        timePasscodeSwitch = (SwitchCompat) findViewById(R.id.sbtn_time_passcode);
        timePasscodeSwitch.setChecked(lockSettings.timePasscode != 0L);
        // The listener is attached after setChecked, so setting up the screen writes nothing back
        // to preferences.
        timePasscodeSwitch.setOnCheckedChangeListener(this);

        fingerprintSwitch = (SwitchCompat) findViewById(R.id.sbtn_fingerprint);
        fingerprintSwitch.setChecked(preferences.getBoolean("PASSWORD_FINGERPRINT", false));
        fingerprintSwitch.setOnCheckedChangeListener(this);

        updateSummaries();
    }

    @Override
    public void onClick(View v) {
        // A tap on a switch row toggles that switch, so it takes the same onCheckedChanged path as
        // a tap on the switch itself.
        switch (v.getId()) {
            case R.id.rl_setting_question:
                QuestionDialogFragment.newInstance(0).show(getSupportFragmentManager(), "dialog");
                break;
            case R.id.rl_setting_backup:
                showBackupDialog();
                break;
            case R.id.rl_setting_time_passcode:
                timePasscodeSwitch.toggle();
                break;
            case R.id.rl_setting_delay:
                showDelayDialog();
                break;
            case R.id.rl_setting_digit:
                showDigitDialog();
                break;
            case R.id.rl_setting_fingerprint:
                fingerprintSwitch.toggle();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both switches share this listener and are told apart by view id.
        switch (buttonView.getId()) {
            case R.id.sbtn_time_passcode:
                // The keypad locks also open with the current time typed as the PIN.
                lockSettings.timePasscode = isChecked ? 1L : 0L;
                // Stored as 1 or 0 under TIME_PASSCODE, the same value kept in lockSettings.
                preferences.putLong("TIME_PASSCODE", lockSettings.timePasscode);
                break;
            case R.id.sbtn_fingerprint:
                // A fingerprint replaces a password, so it needs a password style.
                if (isChecked && UnlockStyleUtils.isSlideStyle(config.getInt("UNLOCK_STYLE"))) {
                    ToastUtils.showToast(this, R.string.password_fingerprint_setstyle);
                    // Unchecking the switch runs this method again with isChecked false, which
                    // takes the else branch and stores false. A refused fingerprint is therefore
                    // always saved as off.
                    buttonView.setChecked(false);
                } else {
                    preferences.putBoolean("PASSWORD_FINGERPRINT", isChecked);
                }
                break;
            default:
                break;
        }
    }

    private void updateSummaries() {
        // A stored value that is not in the table gives index -1 and an empty summary, not an
        // out-of-range read. For example, a delay of 120000 ms shows nothing.
        String[] delays = getResources().getStringArray(R.array.password_delay_entries);
        int delayIndex = indexOf(DELAY_TIMES, preferences.getLong("DELAY_PASSWORD_TIME ", 0L));
        delaySummary.setText(delayIndex < 0 ? "" : delays[delayIndex]);
        String[] digits = getResources().getStringArray(R.array.password_digit_entries);
        // With nothing stored the length is 4, which is the first entry.
        int digitIndex = indexOf(DIGITS, preferences.getInt("UNLOCK_PASSWORD_DIGIT", 4));
        digitSummary.setText(digitIndex < 0 ? "" : digits[digitIndex]);
    }

    /**
     * Asks for the backup password twice. The lock screen accepts it in place of the password.
     */
    private void showBackupDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        View view = LayoutInflater.from(this).inflate(R.layout.view_backup_password, null);
        final EditText passwordInput = (EditText) view.findViewById(R.id.backup_password_entry);
        final EditText confirmInput = (EditText) view.findViewById(R.id.backup_password_confirm);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.backup_password_title)
                .setView(view)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        // The OK handler is set in onShow so that a wrong input keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton has a button to return only once the dialog has been shown, which is
                // another reason this code runs in onShow.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emptiness is checked before the match, so two empty fields report the
                        // empty message rather than a mismatch.
                        String password = passwordInput.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            ToastUtils.showToast(PasswordSettingActivity.this,
                                    R.string.backup_password_empty);
                        } else if (!password.equals(confirmInput.getText().toString())) {
                            ToastUtils.showToast(PasswordSettingActivity.this,
                                    R.string.backup_password_mismatch);
                        } else {
                            // Slot 0 holds the PIN; the backup password is slot 1.
                            lockChecker.saveName(password, 1);
                            // The lock screen's menu offers the backup password once one is set.
                            appPrefs.putBoolean("AUTO_START_DIY", true);
                            // The dialog closes only on this path. Both error toasts leave it open
                            // with the typed text kept.
                            ToastUtils.showToast(PasswordSettingActivity.this,
                                    R.string.backup_password_saved);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    private void showDelayDialog() {
        // An unlisted value gives -1, and the list then opens with no entry selected.
        int checked = indexOf(DELAY_TIMES, preferences.getLong("DELAY_PASSWORD_TIME ", 0L));
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_setting_delay)
                .setSingleChoiceItems(R.array.password_delay_entries, checked,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key keeps its trailing space; the lock screen reads it so.
                        preferences.putLong("DELAY_PASSWORD_TIME ", DELAY_TIMES[which]);
                        // The first pick takes effect at once and closes the dialog, with no OK
                        // step.
                        updateSummaries();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private void showDigitDialog() {
        // Final so the list listener can compare the pick with the length stored when the dialog
        // opened.
        final int digit = preferences.getInt("UNLOCK_PASSWORD_DIGIT", 4);
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_setting_digit)
                .setSingleChoiceItems(R.array.password_digit_entries, indexOf(DIGITS, digit),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the current length, for example 4 when 4 is stored, only closes
                        // the dialog and writes nothing.
                        dialog.dismiss();
                        if (DIGITS[which] != digit) {
                            changeDigit(digit, DIGITS[which]);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * The keypad checks a PIN once it has UNLOCK_PASSWORD_DIGIT keys, so a stored PIN of the old
     * length could never match. With a PIN style in use, the PIN is set again at once; the old
     * length comes back when that setup does not finish.
     */
    private void changeDigit(int oldDigit, int newDigit) {
        // The new length is written before any setup starts because a setup screen such as
        // LockNumberActivity reads UNLOCK_PASSWORD_DIGIT in onCreate to decide how many digits to
        // take.
        preferences.putInt("UNLOCK_PASSWORD_DIGIT", newDigit);
        // Without a PIN style in use only the length changes and no setup runs. The check reads
        // UNLOCK_PASSWORD_STYLE, while the setup screen is chosen by UNLOCK_STYLE.
        if (UnlockStyleUtils.isDigitStyle(config.getInt("UNLOCK_PASSWORD_STYLE"))) {
            Intent intent = UnlockStyleUtils.getDigitIntent(this, config.getInt("UNLOCK_STYLE"));
            if (intent != null) {
                // Saved before the launch, so onActivityResult can put it back even after the
                // activity has been recreated.
                previousDigit = oldDigit;
                intent.putExtra("PASSWORD_SET_TITLE", true);
                // PASSWORD_SET_TITLE makes LockNumberActivity use its new-password title instead
                // of the first-time one.
                startActivityForResult(intent, REQUEST_DIGIT_SETUP);
            } else {
                // No setup screen exists for this style, so the change is undone at once.
                preferences.putInt("UNLOCK_PASSWORD_DIGIT", oldDigit);
            }
        }
        // While the setup is open the new length is shown. A setup that does not finish refreshes
        // the summary again in onActivityResult.
        updateSummaries();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept because the activity may be recreated while the PIN setup is in front of it.
        outState.putInt("PREVIOUS_DIGIT", previousDigit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, the back key included, restores the old length. For
        // example, a change from 4 to 6 that is cancelled stores 4 again.
        if (requestCode == REQUEST_DIGIT_SETUP && resultCode != RESULT_OK) {
            preferences.putInt("UNLOCK_PASSWORD_DIGIT", previousDigit);
            updateSummaries();
        }
    }

    /**
     * Linear search that returns the first matching index, or -1 when the value is absent. Callers
     * turn -1 into an empty summary or a list with nothing selected.
     */
    private static int indexOf(long[] values, long value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Works like the long version, for the PIN lengths.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
