/*
 * Runs a pattern lock built on LockMixPatternView. Setup shows the draw-pattern prompt, colors it
 * from preferences and routes back-button clicks through this view's onClick to resetPassword.
 * When a pattern is finished, its PluginItem list goes to passwordHelper.checkPattern. A match
 * calls unlock; a miss shows the Wrong display mode, and 100 ms later the pattern is cleared and a
 * failure is counted. scalePattern and setBackViewVisibility let callers adjust the view after
 * inflation.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.ztui.LockMixPatternView;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.List;

public class LockMixPatternCellLayout extends PasscodeLockView {
	
	private LockMixPatternView patternLocker;
	private RecyclingImageView backButton;

	public LockMixPatternCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setupViews();
	}

	private void setupViews() {
		if (enterPasscodeView != null) {
			enterPasscodeView.setText(R.string.draw_pattern);
		}
		patternLocker = findViewById(R.id.pattern_locker);
		backButton = findViewById(R.id.locker_back);
		// This view is the click listener itself; onClick below handles the back button and passes
		// any other view to the superclass.
		backButton.setOnClickListener(this);
		setupPatternListener();
	}
	
	private void setupPatternListener() {
		// The title color comes from PLUGIN_CALENDAR_COLOR and falls back to white.
		enterPasscodeView.setTextColor(basePrefs.getInt("PLUGIN_CALENDAR_COLOR", context.getResources().getColor(android.R.color.white)));
		patternLocker = findViewById(R.id.pattern_locker);
		// Starts at scale 1; scalePattern later replaces the scale rather than multiplying it.
		patternLocker.setPatternScale(1f);
		patternLocker.invalidate();
		patternLocker.setOnPatternListener(new LockMixPatternView.OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<PluginItem> pattern) {
				if (passwordHelper.checkPattern(pattern)) {
					unlock();
				} else {
					// The wrong pattern stays visible in Wrong mode until the delayed runnable
					// clears it.
					patternLocker.setDisplayMode(LockMixPatternView.DisplayMode.Wrong);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The runnable runs 100 ms later, so it checks patternLocker before
							// using it.
							if (patternLocker != null) {
								patternLocker.clearPattern();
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
						}
					}, 100);
				}
			}

			@Override
			public void onPatternCleared() {
			}

			@Override
			public void onPatternCellAdded(List<PluginItem> pattern) {
			}
		});
	}

	/**
	 * Sets an absolute scale, e.g. 0.8 draws at 0.8 whatever was set before, then forces a redraw.
	 */
	public void scalePattern(float scale) {
		if (patternLocker != null) {
			patternLocker.setPatternScale(scale);
			patternLocker.invalidate();
		}
	}

	/**
	 * Does nothing before inflation, while backButton is still null.
	 */
	public void setBackViewVisibility(int visibility) {
		if (backButton != null) {
			backButton.setVisibility(visibility);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.locker_back) {
			resetPassword();
		} else {
			super.onClick(v);	
		}
	}
}
