package com.norvaria.headlines.prefs;

import android.content.Context;

public class AppPrefs extends BasePrefs {

    public AppPrefs(Context context) {
        super(context, "app_prefs");
    }

    /**
     * One-based index into the confirm_questions array; 0 means no question was saved yet.
     */
    public int getUnlockPosition() {
        return getInt("UNLOCK_QUESTION_POSITION", 0);
    }

    public void setUnlockPosition(int position) {
        putInt("UNLOCK_QUESTION_POSITION", position);
    }

    /**
     * The answer to the recovery question, as the user typed it; "" when none was saved.
     */
    public String getUnlockQuestion() {
        return getString("UNLOCK_QUESTION_ANSWER", "");
    }

    public void setUnlockQuestion(String answer) {
        putString("UNLOCK_QUESTION_ANSWER", answer);
    }
}
