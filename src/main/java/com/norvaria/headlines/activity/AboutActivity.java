/*
 * Shows the about screen with the app version, an update check, FAQ and privacy links, a share
 * dialog and a header that collapses as the page scrolls. initViews wires the views and computes
 * headHeightOffset, the scroll distance over which the head shrinks to toolbar height.
 * onScrollChanged uses that offset to fade in the toolbar color, shrink and hide the share button,
 * and shift the head by half the scroll. The share dialog is built on demand in showShareDialog,
 * closed by the share layout through dismissDialog, and released in onDestroy.
 */
package com.norvaria.headlines.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.AppInfo;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.ztui.LinearLayoutShare;
import com.norvaria.headlines.ztui.ObservableScrollView;

public class AboutActivity extends BaseActivity implements View.OnClickListener,
		LinearLayoutShare.DismissDialogListener, ObservableScrollView.ScrollViewListener {

	private LayoutInflater inflater;
	private Toolbar toolbar;
	private Dialog shareDialog;
	private String updateLink;
	private ObservableScrollView scrollView;
	private LinearLayout headLayout;
	private FloatingActionButton shareButton;
	/**
	 * Head height minus the default action bar height; once the page has scrolled this far, the
	 * toolbar is fully opaque.
	 */
	private float headHeightOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		inflater = LayoutInflater.from(this);
		// Falls back to the package name string when no update link is stored.
		updateLink = preferences.getString("update_link",
				"com.norvaria.headlines");
		initViews();
	}

	private void initViews() {
		TextView versionName = findViewById(R.id.version_name);

		String version = AppInfo.getVersionName(this);
		// An empty or missing version name leaves the layout's own text in place.
		if (!TextUtils.isEmpty(version)) {
			versionName.setText("V" + version);
		}

		scrollView = findViewById(R.id.scrollview);
		headLayout = findViewById(R.id.layout_head);
		shareButton = findViewById(R.id.float_button_share);
		toolbar = findViewById(R.id.toolbar);

		float actionDefHeight = getResources().getDimension(
				R.dimen.abc_action_bar_default_height_material);
		float headHeight = getResources().getDimension(
				R.dimen.abaut_head_height);
		headHeightOffset = headHeight - actionDefHeight;

		scrollView.setScrollViewListener(this);
		shareButton.setOnClickListener(this);
		findViewById(R.id.tv_update).setOnClickListener(this);
		findViewById(R.id.tv_fqa).setOnClickListener(this);
		findViewById(R.id.tv_privacy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_update:
			// The new-version flag is cleared before the check runs, so it is reset even when the
			// check finds nothing new.
			preferences.putBoolean("HAD_NEW_VERSION", false);
			LockerUtils
					.checkUpdate(this, preferences, updateLink, AppInfo.getVersionCode(this));
			break;
		case R.id.tv_fqa:
			startActivity(new Intent(this, FAQActivity.class));
			preferences.putBoolean("SHOW_NEW_MENU", false);
			break;
		case R.id.tv_privacy:
			Intent intent = new Intent(this, WebLoadActivity.class);
			intent.putExtra("URL_EXTRA",
					"http://feedback.example/lock_headlines_privacy");
			// The title is passed as a string resource id (an int), not as text.
			intent.putExtra("TITLE", R.string.privacy);
			startActivity(intent);
			break;
		case R.id.float_button_share:
			showShareDialog();
			break;
		default:
			break;
		}
	}

	private void showShareDialog() {
		// No dialog is built once the activity is finishing.
		if (!isFinishing()) {
			LinearLayoutShare layoutShare = (LinearLayoutShare) inflater
					.inflate(R.layout.view_share_layout, null);
			layoutShare.findViewById(R.id.title).setVisibility(View.VISIBLE);
			// Lets the share layout close this dialog through dismissDialog.
			layoutShare.setNotifyDismissDialogListener(this);

			shareDialog = new AlertDialog.Builder(this).setView(layoutShare)
					.create();
			// Window features must be requested before the dialog content is created, so this call
			// comes before show.
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.show();
		}
	}

	@Override
	public void dismissDialog() {
		if (shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still held so its window does not outlive the activity.
		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog = null;
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Inverts the scroll so that y is zero at the top and grows more negative as the content
		// moves up.
		y = -y;
		// Example with offset 200: a scroll of 50 gives (200-50)/200 = 0.75, so alpha is 0.25. A
		// scroll of 200 or more makes the ratio 0 or below, max clamps it to 0, and alpha is 1.
		float alpha = 1 - Math.max((headHeightOffset + y) / headHeightOffset,
				0f);
		// Overscroll past the top makes y positive, the ratio exceeds 1 and alpha goes negative,
		// so it is clamped to 0.
		alpha = alpha >= 0 ? alpha : 0;
		if (toolbar != null) {
			toolbar.setBackgroundColor(Color.argb((int) (alpha * 255), 3, 184,
					117));
		}
		if (shareButton != null) {
			float offscale = 1 - alpha;
			shareButton.setTranslationY(y);
			// With offset 200, the button is hidden once the scroll reaches 100 (alpha 0.5). Below
			// that it shrinks, for example to scale 0.75 at a scroll of 50.
			if (offscale <= 0.5) {
				if (shareButton.isShown()) {
					shareButton.setVisibility(View.GONE);
				}
			} else {
				if (!shareButton.isShown()) {
					shareButton.setVisibility(View.VISIBLE);
				}
				shareButton.setScaleX(offscale);
				shareButton.setScaleY(offscale);
			}
		}
		if (headLayout != null) {
			// Moves the head by half the scroll for a parallax effect; integer division truncates,
			// so a scroll of 51 moves it 25 pixels.
			headLayout.setTranslationY(-y / 2);
		}
	}

	@Override
	public void onScrollTouchEvent(MotionEvent event) {

	}
}
