package com.norvaria.headlines.activity.lockstyle;

/**
 * 水平滑动风格设置界面: the slide-style editor for the horizontal slide, with its own colour.
 */
public class LockHorizaontalSlideStyleActivity extends LockVerticalSlideStyleActivity {

	@Override
	protected String getColorKey() {
		return "HORIZONTAL_UNLOCK_COLOR";
	}

	@Override
	protected int getUnlockMode() {
		return 0;
	}
}
