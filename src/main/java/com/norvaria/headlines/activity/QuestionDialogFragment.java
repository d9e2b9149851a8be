/*
 * newInstance puts the flag in the arguments, onCreate reads it back, onCreateDialog builds an
 * AlertDialog around view_question, and onShow wires both buttons. The positive button saves the
 * one-based spinner position and the answer to AppPrefs, clears FIRST_UNLOCK_QUESTION in
 * BasePrefs, then continues setup; the negative button only continues. Both stores are created in
 * onCreateDialog and only read by the click handlers, which exist after onShow.
 */
package com.norvaria.headlines.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;

/**
 * Dialog that sets the recovery question and its answer, which AnswerDialogFragment and the
 * lock screen's "forget" entry check later. With flag 1 it is part of the first unlock setup:
 * saving or skipping hands back to the host BaseActivity, which then saves the unlock settings.
 */
public class QuestionDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Argument key; the flag is the only state kept in the arguments, while the other fields are
     * rebuilt in onCreateDialog.
     */
    private static final String KEY_QUESTION_FLAG = "QUESTION_DIALOG_FLAG";
    private Spinner questionSpinner;
    private EditText answerInput;
    private int questionFlag;
    private AppPrefs questionStore;
    private BasePrefs preferences;
    private AlertDialog dialog;

    /**
     * The flag is kept in the argument bundle so it is still there when the fragment is recreated.
     */
    public static QuestionDialogFragment newInstance(int questionFlag) {
        QuestionDialogFragment fragment = new QuestionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_QUESTION_FLAG, questionFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is the default when the key is absent, and any value other than 1 acts as a plain edit
        // with a Cancel label and no setup hand-off. A fragment created without newInstance has
        // null arguments, and this line throws.
        questionFlag = getArguments().getInt(KEY_QUESTION_FLAG, 0);
        // Only the buttons close it, so the setup flow always goes on.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from the application instance, not the host activity; both click handlers read
        // these stores.
        questionStore = new AppPrefs(LockerApplication.getInstance());
        preferences = new BasePrefs(LockerApplication.getInstance());

        // Inflated with a null parent because AlertDialog.setView attaches it; layout params on
        // the layout's root are therefore ignored.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_question, null);
        questionSpinner = (Spinner) view.findViewById(R.id.question_spinner);
        answerInput = (EditText) view.findViewById(R.id.question_answer);

        // The order of confirm_questions defines the positions that are stored, so reordering that
        // array changes which question a saved position means.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.confirm_questions));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(adapter);
        // The stored position is one-based and 0 means none was saved, so the saved question is
        // preselected only when there is one.
        int position = questionStore.getUnlockPosition();
        if (position > 0) {
            // Example: a stored 3 selects spinner index 2, the third question.
            questionSpinner.setSelection(position - 1);
        }

        // Null listeners still create both buttons. Left to itself, AlertDialog dismisses on any
        // button click, so the real handlers go on the Button views in onShow. The negative label
        // reads Skip only in the setup flow (flag 1).
        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.question_dialog_title)
                .setPositiveButton(R.string.btn_ok, null)
                .setNegativeButton(questionFlag == 1 ? R.string.question_dialog_skip
                        : R.string.btn_cancel, null)
                .create();
        // The buttons get their handlers in onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // getButton returns the buttons only once the dialog has been shown, which is why they are
        // wired here and not in onCreateDialog.
        Button okBtn = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
        // An empty answer keeps the dialog open.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored as typed: AnswerDialogFragment compares the untrimmed input.
                String answer = answerInput.getText().toString();
                if (TextUtils.isEmpty(answer)) {
                    Toast.makeText(getActivity(), R.string.question_dialog_empty,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Spinner index plus one, the inverse of the preselection above: index 0 is saved
                // as 1, keeping 0 free to mean none saved.
                questionStore.setUnlockPosition(questionSpinner.getSelectedItemPosition() + 1);
                // The typed answer is what goes into setUnlockQuestion; the question itself is
                // kept only as its position.
                questionStore.setUnlockQuestion(answer);
                // A question is set, so the setup flow stops asking for one.
                preferences.putBoolean("FIRST_UNLOCK_QUESTION", false);
                Toast.makeText(getActivity(), R.string.question_dialog_saved,
                        Toast.LENGTH_SHORT).show();
                // The dismiss is explicit because this listener replaced the button's own
                // dismissing handler.
                dialog.dismiss();
                continueSetup();
            }
        });
        Button cancelBtn = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_NEGATIVE);
        // Skipping keeps FIRST_UNLOCK_QUESTION, so the next setup asks again.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                continueSetup();
            }
        });
    }

    /**
     * In the first setup (flag 1) the host saves the unlock settings that waited for this dialog.
     */
    private void continueSetup() {
        // When the fragment is detached, getActivity is null and instanceof is false, so nothing
        // is saved; a host that is not a BaseActivity is skipped the same way.
        if (questionFlag == 1 && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).saveUnlockSettings();
        }
    }
}
