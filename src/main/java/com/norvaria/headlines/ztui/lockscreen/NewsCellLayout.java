/*
 * Lock screen cell that finds its news child view after inflation and, through refresh, asks that
 * view to reset its expand image.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;

import com.norvaria.headlines.R;
import com.norvaria.headlines.news.NewsLockScreenMain;

public class NewsCellLayout extends LockLayout {
	private NewsLockScreenMain newsLayout;

	public NewsCellLayout(Context context) {
		this(context, null);
	}

	public NewsCellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewsCellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		newsLayout = findViewById(R.id.rl_news);
	}

	/**
	 * Does nothing until onFinishInflate has found the rl_news child.
	 */
	public void refresh() {
		if (newsLayout != null) {
			newsLayout.resetExpandImage();
		}
	}
}
