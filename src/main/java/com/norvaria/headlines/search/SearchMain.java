/*
 * Search bar variant hosted in an activity. Back finishes the hosting activity, and tapping the
 * field picks the search or clear icon depending on whether it has text. A finished hot word load
 * replaces the text with the newly drawn word unless notification is set. The keyboard is detected
 * from the window's visible frame rather than from size changes. Status bar space is always
 * reserved on KitKat and newer.
 */
package com.norvaria.headlines.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.ztui.SearchEditText;

public class SearchMain extends SearchBaseLayout implements SearchEditText.OnEditorKeyListener {

	public SearchMain(Context context) {
		this(context, null);
	}

	public SearchMain(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SearchMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		searchEdit.setOnEditorKeyListener(this);
		// Field clicks are routed here so the icon can follow the text.
		searchEdit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.solo_scene_search_edit:
			if (TextUtils.isEmpty(searchEdit.getText().toString())) {
				showSearchIcon(true);
			} else {
				showSearchIcon(false);
			}
			break;
		case R.id.rl_search_back:
			// Back does something only when the view was inflated with an activity context.
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
			
			break;
		}
	}

	@Override
	public void onResult(int status) {
		super.onResult(status);

		// The base onResult has just drawn hotWord, and setTitle makes the new text keep the
		// search icon.
		if (hotWord != null && status == 200 && !notification) {
			setTitle(hotWord.getTitle());
		}
	}

	@Override
	public void onEditorKey() {
		showSearchIcon(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isKeyboardShown(this) &&
				!ViewUtils.isTouchInside(searchLayout, ev)) {
			showSearchIcon(true);
			hideKeyboard();
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isKeyboardShown(View rootView) {
		// The threshold is 100 dp, which is 275 px at density 2.75. A larger gap between the
		// view's bottom and the bottom of the visible frame counts as the keyboard being shown.
		final int softKeyboardHeight = 100;
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
		int heightDiff = rootView.getBottom() - r.bottom;
		return heightDiff > softKeyboardHeight * dm.density;
	}
	
	@Override
	protected void setupStatusBar() {
		super.setupStatusBar();
		// Unlike SearchLayout, HIDE_STATUS_BAR is not checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			statusBarHeight = screenInfo.statusBarHeight;
		} else {
			statusBarHeight = 0;
		}
		
		statusBarView = findViewById(R.id.view_status_bar);
		statusBarView.getLayoutParams().height = statusBarHeight;
		statusBarView.setLayoutParams(statusBarView.getLayoutParams());
	}
}
