/*
 * Overlay variant of the search bar, driven with LockScreenManager. showSearch fades the bar in
 * while sliding it up from a fifteenth of the screen height. hideSearch fades it out, asks the
 * manager to refresh the search view when the fade starts, and removes the search when it ends.
 * searchShown stops either one from running twice in a row. Touches are checked before the
 * children get them, to switch between the search and clear icons and to dismiss the keyboard when
 * a tap lands outside the bar.
 */
package com.norvaria.headlines.search;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.ztui.SearchEditText;

public class SearchLayout extends SearchBaseLayout implements SearchEditText.OnEditorKeyListener{
	
	private boolean searchShown = false;

	public SearchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Runs after super, so searchEdit has already been found by then.
		searchEdit.setOnEditorKeyListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
	}
	@Override
	public void onClick(View v) {
		// The base class handles the clear button first; this method adds the back action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_search_back:
			hideKeyboard();
			hideSearch();
			break;
		}
	}

	@Override
	public void onEditorKey() {
		showSearchIcon(true);
		hideKeyboard();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A touch on the focusable field shows the search icon when the field is empty and the
		// clear button when it has text.
		if (searchEdit.isFocusable() &&
				ViewUtils.isTouchInside(searchEdit, ev)) {
			if (TextUtils.isEmpty(searchEdit.getText().toString())) {
				showSearchIcon(true);
			} else {
				showSearchIcon(false);
			}
		}
		
		// keyboardShown comes from the base class's size change tracking.
		if (keyboardShown && !ViewUtils.isTouchInside(searchLayout, ev)) {
			showSearchIcon(true);
			hideKeyboard();
		}
		// Returns the default decision, so children still receive the event.
		return super.onInterceptTouchEvent(ev);
	}
	
	public void showSearch() {
		if (!searchShown) {
			searchShown = true;
			ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
			alpha.setDuration(400);
			// On a 1920 px tall screen the bar starts 128 px lower; integer division drops any
			// remainder.
			ObjectAnimator trans = ObjectAnimator.ofFloat(this, "translationY", screenInfo.screenHeight / 15, 0);
			trans.setDuration(300);
			trans.setInterpolator(new DecelerateInterpolator());
			AnimatorSet set = new AnimatorSet();
			set.playTogether(trans, alpha);
			set.start();
		}
	}
	
	public void hideSearch() {
		if (searchShown) {
			searchShown = false;
			ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
			// The fade is held back 200 ms only while the keyboard is counted as shown.
			if (keyboardShown) {
				alpha.setStartDelay(200);
			}
			alpha.setDuration(300);
			alpha.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					LockScreenManager.getInstance(context).refreshSearchView();
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					LockScreenManager.getInstance(context).removeSearch();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			alpha.start();
		}
	}
	
	@Override
	protected void setupStatusBar() {
		super.setupStatusBar();
		// With the bar hidden, the height keeps its default of 0. Below KitKat the spacer also
		// collapses to 0.
		if (!hideStatusBar) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				statusBarHeight = screenInfo.statusBarHeight;
			} else {
				statusBarHeight = 0;
			}
		}
		// Runs from initViews, so this layout must contain the spacer view before its params are
		// read.
		statusBarView = findViewById(R.id.view_status_bar);
		statusBarView.getLayoutParams().height = statusBarHeight;
		statusBarView.setLayoutParams(statusBarView.getLayoutParams());
	}
}
