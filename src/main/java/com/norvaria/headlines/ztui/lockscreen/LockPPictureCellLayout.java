/*
 * Runs a picture pattern lock on LockPatternPictureView. Setup shows the draw-pattern prompt,
 * wires the back button to resetPassword through onClick, and configures the view from PPICTURE_*
 * preferences. A finished pattern's PluginItem list is checked by passwordHelper.checkPattern. A
 * match calls unlock; a miss shows Wrong mode, and after 100 ms the pattern is cleared and
 * failureCount rises. With showForgetPassword on, the fourth failure calls the error listener.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.ztui.LockPatternPictureView;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.List;

public class LockPPictureCellLayout extends PasscodeLockView {
	
	private LockPatternPictureView patternLocker;
	private RecyclingImageView backButton;

	public LockPPictureCellLayout(Context context, AttributeSet attrs) {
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
		backButton = findViewById(R.id.locker_back);
		// Clicks reach onClick below, which resets on the back button and passes any other view to
		// the superclass.
		backButton.setOnClickListener(this);
		setupPatternListener();
	}
	
	private void setupPatternListener() {
		// The title color comes from PPICTURE_BORDER_COLOR, falling back to white.
		enterPasscodeView.setTextColor(basePrefs.getInt("PPICTURE_BORDER_COLOR", context.getResources().getColor(android.R.color.white)));
		patternLocker = findViewById(R.id.pattern_locker);
		// 0.7f is the base cell scale and the stored picture scale defaults to 1; scalePattern
		// multiplies both.
		patternLocker.configure(0.7f,
				basePrefs.getFloat("PPICTURE_PICTURE_SCALE", 1f),
				true);
		patternLocker.setOnPatternListener(new LockPatternPictureView.OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<PluginItem> pattern) {
				if (passwordHelper.checkPattern(pattern)) {
					unlock();
				} else {
					patternLocker.setDisplayMode(LockPatternPictureView.DisplayMode.Wrong);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// The runnable runs 100 ms later and checks patternLocker first.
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
	 * Recomputes both values from their bases, e.g. cellScale 2 gives 1.4, and a stored 1.5 with
	 * picScale 0.5 gives 0.75; repeated calls do not compound.
	 */
	public void scalePattern(float cellScale, float picScale) {
		if (patternLocker != null) {
			patternLocker.configure(0.7f * cellScale,
					basePrefs.getFloat("PPICTURE_PICTURE_SCALE", 1f) * picScale,
					true);
		}
	}

	/**
	 * Does nothing before inflation, while backButton is null.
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
