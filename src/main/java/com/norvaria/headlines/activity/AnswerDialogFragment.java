/*
 * Shows a dialog that cannot be cancelled and asks for either the backup password (flag 1) or the
 * answer to the saved security question (any other flag). When the answer is right, it tells the
 * host activity and opens the PIN or pattern set-up screen for the saved style. onCreateDialog
 * loads the stores and saved styles and builds the AlertDialog with null button listeners. onShow
 * then attaches its own listeners, so an empty or wrong answer leaves the dialog open. In question
 * mode, when AccountHelper returns an account, an extra entry lets AccountManager confirm that
 * account's credentials instead; on success the styles are reread and the same set-up path runs.
 */
package com.norvaria.headlines.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.AccountHelper;

public class AnswerDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Implemented by the host activity. The fragment casts getActivity() to this type, and when
     * the host does not implement it the ClassCastException is caught and nothing is called.
     */
    public interface AnswerCallback {
        void onAnswerVerified(int resultCode);
    }

    private static final String KEY_ANSWER_FLAG = "ANSWER_DIALOG_FLAG";
    private EditText answerInput;
    /**
     * 1 means backup-password mode, checked through ConfigStore.verifyPassword. Any other value
     * means security-question mode, checked against AppPrefs.
     */
    private int answerFlag;
    private AppPrefs questionStore;
    private AlertDialog dialog;
    private BasePrefs preferences;
    private PrefDao config;
    private int unlockStyle;
    private ConfigStore lockChecker;
    private int passwordStyle;
    private int resultCode;

    /**
     * The flag goes into the fragment arguments rather than a field, so onCreate can read it again
     * after the framework recreates the fragment.
     */
    public static AnswerDialogFragment newInstance(int answerFlag) {
        AnswerDialogFragment fragment = new AnswerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ANSWER_FLAG, answerFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give 0, which selects question mode.
        answerFlag = getArguments().getInt(KEY_ANSWER_FLAG, 0);
        // Back presses and outside touches cannot close the dialog; only the OK button on a right
        // answer, the cancel button or the account entry dismiss it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The stores are built here, before the dialog can show, because checkAnswer and
        // startUnlockSetup rely on questionStore and lockChecker once the buttons are live.
        questionStore = new AppPrefs(LockerApplication.getInstance());
        config = PrefDao.getInstance(LockerApplication.getInstance());
        preferences = new BasePrefs(LockerApplication.getInstance());
        lockChecker = new ConfigStore(LockerApplication.getInstance());
        // These saved styles decide which set-up screen startUnlockSetup opens after a right
        // answer.
        passwordStyle = config.getInt("UNLOCK_PASSWORD_STYLE");
        unlockStyle = config.getInt("UNLOCK_STYLE");

        final View view= LayoutInflater.from(getActivity()).inflate(R.layout.view_answer, null);
        TextInputLayout answerLayout = view.findViewById(R.id.dialog_til_pwd);
        TextView googleView = view.findViewById(R.id.sign_in_google);
        answerInput = answerLayout.getEditText();
        answerLayout.setHint(getResources().getString(R.string.setting_dialog_answer));

        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String question = "";
        if (answerFlag == 1) {
            question = getString(R.string.backup_password);
        } else {
            String[] questions = getResources().getStringArray(R.array.confirm_questions);
            int position = questionStore.getUnlockPosition();
            // The stored position is one-based with 0 treated like 1. For example, position 3
            // selects questions[2], while positions 0 and 1 both select questions[0].
            question = questions[position == 0 ? 0 : position - 1];
            // link google account
            if (AccountHelper.getAccount(getActivity()) != null) {
                // visible google sign in entry
                googleView.setVisibility(View.VISIBLE);
                // The dialog is dismissed before the credential check starts; the set-up screen
                // opens later, from the AccountManager callback, and only if the check succeeds.
                googleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        confirmAccountCredentials(getActivity());
                    }
                });
            }
        }

        // The buttons get null listeners here because onShow replaces their click handling.
        // Without that replacement, a click would close the dialog even on a wrong answer.
        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.security_authentication))
                .setPositiveButton(getResources().getString(R.string.btn_ok), null)
                .setNegativeButton(R.string.btn_cancel, null)
                .setMessage(question)
                .create();
        // Buttons exist only once the dialog is shown, so their listeners can only be attached
        // from onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Asks AccountManager to confirm the credentials of the account from AccountHelper. The system
     * screen is started from the given context, which is cast to Activity, so callers must pass an
     * Activity. If no account is found, nothing starts. On KEY_BOOLEAN_RESULT true, the callback
     * rereads the styles and runs startUnlockSetup. A false result, or any exception from
     * getResult such as a cancel, ends silently.
     */
    public void confirmAccountCredentials(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account account = AccountHelper.getAccount(context);
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    if (result != null) {
                        boolean passwordValid = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                        if (passwordValid) {
                            // reload the saved unlock styles
                            config = PrefDao.getInstance(LockerApplication.getInstance());
                            lockChecker = new ConfigStore(LockerApplication.getInstance());
                            passwordStyle = config.getInt("UNLOCK_PASSWORD_STYLE");
                            unlockStyle = config.getInt("UNLOCK_STYLE");
                            startUnlockSetup();
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        if (account != null) {
            // The null handler makes AccountManager deliver the callback on the main thread.
            manager.confirmCredentials(account, null, (Activity) context, callback, null);
        }
    }

    /**
     * Notifies the host first; BaseActivity's implementation finishes the host screen. It then
     * opens the pattern set-up screen when the saved style is a pattern style and a pattern
     * exists, otherwise the digit screen when it is a digit style and a password exists. When
     * neither holds, no screen opens.
     */
    private void startUnlockSetup() {
        try {
            AnswerCallback answerCallback = (AnswerCallback) getActivity();
            if (answerCallback != null) {
                answerCallback.onAnswerVerified(resultCode);
            }
        } catch (ClassCastException e) {

        }

        if (UnlockStyleUtils.isPatternStyle(passwordStyle) && lockChecker.hasPattern()) {
            Intent intent = UnlockStyleUtils
                    .getPatternIntent(LockerApplication.getInstance(), unlockStyle);
            if (intent != null) {
                // The screen is started from the application context rather than an Activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // BaseActivity.finishSetup treats this extra as a request to save the unlock
                // settings when the set-up screen ends.
                intent.putExtra("PASSWORD_SET_TITLE", true);
                LockerApplication.getInstance().startActivity(intent);
            }
        }  else if (UnlockStyleUtils.isDigitStyle(passwordStyle) && lockChecker.hasPassword()) {
            Intent intent = UnlockStyleUtils.getDigitIntent(LockerApplication.getInstance(), unlockStyle);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("PASSWORD_SET_TITLE", true);
                LockerApplication.getInstance().startActivity(intent);
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button okBtn = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
        okBtn.setTextColor(getResources().getColor(R.color.md_dialog_ok_button));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows the empty tip and a wrong answer shows the wrong-answer
                // tip; in both cases the dialog stays open for another try.
                String answer = answerInput.getText().toString();
                if (!TextUtils.isEmpty(answer)) {
                    if (checkAnswer(answer)) {
                        dialog.dismiss();
                        // Runs after dismiss, so the set-up screen opens with the dialog already
                        // closed.
                        startUnlockSetup();
                        // re verify unlock
                        try {
                            AnswerCallback callback = (AnswerCallback) getActivity();
                            if (callback != null) {
                                callback.onAnswerVerified(resultCode);
                            }
                        } catch (ClassCastException e) {

                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.settings_question_wrong_tip),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.settings_question_emplty_tip),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        final Button cancelBtn = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_NEGATIVE);
        cancelBtn.setTextColor(getResources().getColor(R.color.md_dialog_cancel_button));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only closes the dialog; the host gets no callback and stays open.
                dialog.dismiss();
            }
        });
    }

    /**
     * Backup mode delegates to ConfigStore. Question mode compares with the value returned by
     * AppPrefs.getUnlockQuestion using exact, case-sensitive equals, so "blue" fails against a
     * stored "Blue".
     */
    private boolean checkAnswer(String answer) {
        boolean answerMatched = true;
        if (answerFlag == 1) {
            answerMatched = lockChecker.verifyPassword(answer);
        } else {
            String recoveryAnswer = questionStore.getUnlockQuestion();
            answerMatched = recoveryAnswer.equals(answer);
        }
        return answerMatched;
    }
}
