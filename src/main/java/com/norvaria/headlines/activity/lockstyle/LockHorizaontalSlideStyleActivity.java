/*
 * Same editor as the vertical one, told to use unlock mode 0.
 */
package com.norvaria.headlines.activity.lockstyle;

/**
 * 水平滑动风格设置界面: the slide-style editor for the horizontal slide.
 */
public class LockHorizaontalSlideStyleActivity extends LockVerticalSlideStyleActivity {

	@Override
	protected int getUnlockMode() {
		return 0;
	}
}
