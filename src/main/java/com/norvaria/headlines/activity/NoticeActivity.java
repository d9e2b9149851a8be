/*
 * Extends plain Activity, not BaseActivity, and removes the title bar before setContentView, which
 * requestWindowFeature requires.
 */
package com.norvaria.headlines.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norvaria.headlines.R;

/**
 * A notice in a small window, chosen by EXTRA_NOTICE_KEY; the button closes it.
 * SKIP_SCREEN_LOCK: the system swipe lock was switched off for this app's lock screen.
 */
public class NoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice);
		findViewById(R.id.button_notice_know).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		String key = getIntent().getStringExtra("EXTRA_NOTICE_KEY");
		if ("SKIP_SCREEN_LOCK".equals(key)) {
			((TextView) findViewById(R.id.tv_notice)).setText(R.string.notice_skip_screen_lock);
		} else {
			// Any other key, or none at all, closes the window at once, so a caller must pass a
			// known key for anything to show.
			finish();
		}
	}
}
