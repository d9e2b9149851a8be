/*
 * Shared base for the pattern style screens. Subclasses call initTitleBar after their layout is
 * set, and the grid fragments send skin taps here through the two abstract select callbacks.
 * applyLockStyle reaches savePattern either at once or after a password check. finishSetting then
 * stores the unlock settings and closes, or first sends the user to draw a pattern when none
 * exists yet. mPrefs and mSettings alias the base screen's preferences and lockSettings.
 */
package com.norvaria.headlines.activity.password.pattern;

import android.os.Bundle;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.UnlockSettings;
import com.norvaria.headlines.utils.UnlockStyleUtils;

/**
 * Base of the pattern style screens: the title bar, the apply and save buttons and the skin
 * picks of its fragments.
 */
public abstract class BasePatternActivity extends BaseActivity implements View.OnClickListener {
    protected BasePrefs mPrefs;
    protected UnlockSettings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set after super.onCreate, so subclasses can use both fields only from their
        // own onCreate onward.
        mPrefs = preferences;
        mSettings = lockSettings;
    }

    /** Shows the back button of the title bar when showBack, and listens to the screen's buttons. */
    protected void initTitleBar(boolean showBack) {
        View back = findViewById(R.id.title_back);
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        // Every listed button goes to onClick, which handles only back here; back keeps working
        // only if an override passes other clicks on to super.
        back.setOnClickListener(this);
        findViewById(R.id.button_apply).setOnClickListener(this);
        findViewById(R.id.float_button_apply).setOnClickListener(this);
        findViewById(R.id.float_button_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_back) {
            finish();
        }
    }

    /**
     * Applies the pattern style with the chosen skin. A saved password of another style is checked
     * first; its OK comes back as request 1. With no password saved there is nothing to check (the
     * check would open this style's screen again).
     */
    protected void applyLockStyle() {
        if (UnlockStyleUtils.isCommonStyle(config.getInt("UNLOCK_PASSWORD_STYLE")) || !verifyUnlockPassword()) {
            savePattern();
        }
    }

    /** Saves the chosen skin and applies the style. */
    protected abstract void savePattern();

    /** Whether the screen already handed back its result. */
    protected boolean isResultHandled() {
        return isFinishing();
    }

    /**
     * Stores the unlock settings and closes with OK, asking the recovery question when showDialog.
     * While no pattern is stored or drawn, the pattern is drawn first: its OK comes back as request 1.
     */
    protected void finishSetting(boolean showDialog) {
        // Both checks must fail for the redirect to happen: a stored pattern, or items already in
        // mSettings, skips straight to saving. On the redirect nothing is saved until the drawn
        // pattern comes back.
        if (!lockChecker.hasPattern() && mSettings.getItems() == null) {
            startActivityForResult(UnlockStyleUtils.getPatternIntent(this, 1), 1);
            return;
        }
        saveUnlockSettings();
        finishWithResult(showDialog);
    }

    public abstract void onLocalPatternSelected(int category, int categoryIndex);

    public abstract void onOnlinePatternSelected(String normalImage, String pressedImage);
}
