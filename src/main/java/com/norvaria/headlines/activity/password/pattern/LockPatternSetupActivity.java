/*
 * Drives pattern entry through onPatternDrawn, which the view's onPatternDetected callback feeds.
 * In verify mode each drawing is checked against lockChecker. In set-up mode the first valid
 * drawing is kept in firstPattern, and the second must match it cell for cell before lockSettings
 * is filled and finishSetup runs. Wrong drawings go through refuse, which clears the view after a
 * delay on the shared handler; starting a new drawing or destroying the screen drops that pending
 * clear. Picture styles open LockPictureSetupActivity first, and backing out of it ends this
 * screen.
 */
package com.norvaria.headlines.activity.password.pattern;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.password.picture.LockPictureSetupActivity;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.ztui.LockPatternView;

import java.util.List;

/**
 * Pattern of the pattern unlock styles (1 to 3). Set-up: the new pattern is drawn twice and
 * handed to lockSettings. With verify_password the stored pattern is checked instead, and the
 * screen goes on by VERIFY_TYPE (1 set-up of the picked style, 2 password settings, 3 app lock) or
 * answers OK to its caller.
 */
public class LockPatternSetupActivity extends BaseActivity {
    /** Fewer cells than this are refused as a new pattern. */
    private static final int MIN_CELLS = 4;

    private TextView titleView;
    private LockPatternView patternLocker;
    private final Handler handler = new Handler();
    private int unlockStyle;
    private boolean verifyMode;
    /** The first drawing of the new pattern, waiting for its repeat; null until then. */
    private List<PluginItem> firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern_setup);
        Intent intent = getIntent();
        // A missing UNLOCK_STYLE is treated as style 1.
        unlockStyle = intent.getIntExtra("UNLOCK_STYLE", 1);
        verifyMode = intent.getBooleanExtra("verify_password", false);
        if (verifyMode) {
            setTitle(R.string.password_verify_title);
        } else if (intent.getBooleanExtra("PASSWORD_SET_TITLE", false)) {
            setTitle(R.string.password_set_new_title);
        } else {
            setTitle(R.string.password_set_title);
        }

        titleView = (TextView) findViewById(R.id.tv_password_title);
        // Verify mode asks for the stored pattern and set-up mode for a new one; the forgot link
        // appears only in verify mode.
        titleView.setText(verifyMode ? R.string.pattern_draw_old : R.string.pattern_draw_new);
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
        patternLocker = (LockPatternView) findViewById(R.id.pattern_locker);
        patternLocker.configure(true, 1f);
        // the pattern skin chosen in LockPatternActivity, as the lock screen draws it
        patternLocker.applyPattern(new PatternSelection(preferences));
        patternLocker.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                // A new drawing must not be cleared by the refused one's pending clear.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<PluginItem> pattern) {
            }

            @Override
            public void onPatternDetected(List<PluginItem> pattern) {
                onPatternDrawn(pattern);
            }
        });
        // Leaving before the pattern is set reports a cancel.
        setResult(RESULT_CANCELED, intent);
        // the pattern on pictures gets its pictures first
        if (!verifyMode && UnlockStyleUtils.isPPicture(unlockStyle)) {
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

    private void onPatternDrawn(List<PluginItem> pattern) {
        // Set-up checks run in this order: too short, then first drawing, then match. A too-short
        // repeat is refused without dropping firstPattern, so the user can simply redraw the
        // repeat.
        if (verifyMode) {
            if (lockChecker.checkPattern(pattern)) {
                onVerified();
            } else {
                refuse(R.string.pattern_wrong);
            }
        } else if (pattern.size() < MIN_CELLS) {
            refuse(R.string.pattern_too_short);
        } else if (firstPattern == null) {
            // The first drawing is kept, and the view is cleared for the repeat.
            firstPattern = pattern;
            patternLocker.clearPattern();
            titleView.setText(R.string.pattern_draw_again);
        } else if (samePattern(firstPattern, pattern)) {
            // All three fields are set before finishSetup, which runs only here, on a confirmed
            // match.
            lockSettings.unlockStyle = unlockStyle;
            lockSettings.unlockPasswordStyle = 2;
            lockSettings.items = pattern;
            finishSetup();
        } else {
            // A mismatch discards the first drawing, so the user starts again with two fresh
            // drawings.
            firstPattern = null;
            refuse(R.string.pattern_not_match);
        }
    }

    /**
     * Compares cells in drawing order, by row and column only. The same cells in another order,
     * for example (0,0),(0,1) against (0,1),(0,0), do not match; two lists of equal length with
     * equal cells at each index do.
     */
    private static boolean samePattern(List<PluginItem> first, List<PluginItem> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (first.get(i).row != second.get(i).row || first.get(i).column != second.get(i).column) {
                return false;
            }
        }
        return true;
    }

    /** Shows the drawing as wrong, then clears it 500 ms later. */
    private void refuse(int messageId) {
        // The wrong display stays until the delayed clear, unless onPatternStart cancels that
        // clear when the user begins a new drawing.
        titleView.setText(messageId);
        shakeView(titleView);
        patternLocker.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                patternLocker.clearPattern();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending clears are dropped before the view is released, so none runs on a released view.
        handler.removeCallbacksAndMessages(null);
        patternLocker.release();
    }
}
