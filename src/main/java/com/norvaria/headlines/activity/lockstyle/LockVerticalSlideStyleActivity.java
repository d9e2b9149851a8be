/*
 * Settings screen for the vertical-slide lock style: a two-tab pager holds a plugin picker and a
 * setting fragment, above a color preview and an apply button. A color picked in PluginPicker
 * comes back through onColorSelected, which updates lockSettings.unlockColor and the preview.
 * Apply stores the blur level and color, then with slideSet 4 just finishes; otherwise it also
 * records style 0 and the unlock mode and calls finishWithResult.
 */
package com.norvaria.headlines.activity.lockstyle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.WallpaperActivity;
import com.norvaria.headlines.activity.plugin.PluginPicker;
import com.norvaria.headlines.ztui.ColorPictureView;
import com.norvaria.headlines.ztui.TabPageIndicator;
import com.norvaria.headlines.ztui.TabPagerAdapter;

import java.util.ArrayList;

/**
 * 垂直滑动风格设置界面
 */
public class LockVerticalSlideStyleActivity extends WallpaperActivity implements View.OnClickListener, PluginPicker.PluginPickerListener {

	/**
	 * Order matters: the picker is tab one and the settings are tab two, matching the two icons
	 * given to the adapter and the count passed to the indicator.
	 */
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	private TabPagerAdapter pagerAdapter;

	private ViewPager viewPager;

	private PluginPicker pluginPicker;

	private ColorPictureView colorView;

	private SettingFragment settingFragment;

	/**
	 * Read from EXTRA_SLIDE_SET, 0 when absent; the value 4 means plugin selection, which changes
	 * the title and makes apply finish without changing the main screen style.
	 */
	private int slideSet;

	private int pluginHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_slide_style);
		Intent intent = getIntent();
		if (intent != null) {
			slideSet = intent.getIntExtra("EXTRA_SLIDE_SET", 0);
		}
		if (slideSet == 4) {
			setTitle(R.string.select_plugin);
		}
		blurProgress = preferences.getInt("SLIDE_BACKGROUND_BLUR_PROGRESS", 0);
		loadWallpaper(false);
		pluginPicker = PluginPicker.newInstance();
		pluginPicker.setListener(this);
		fragments.add(pluginPicker);
		colorView = findViewById(R.id.color_view);
		colorView.setVisibility(View.VISIBLE);
		// Falls back to the plugin_calendar_color resource when no color has been stored.
		lockSettings.unlockColor = preferences.getInt("PLUGIN_CALENDAR_COLOR", getResources().getColor(R.color.plugin_calendar_color));
		colorView.setColor(lockSettings.unlockColor);
		settingFragment = SettingFragment.newInstance(blurProgress);
		fragments.add(settingFragment);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, new int[] { R.drawable.style_color_selector, R.drawable.style_setting_selector });
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		TabPageIndicator indicator = findViewById(R.id.indicator);
		indicator.setViewPager(viewPager, 2);
		findViewById(R.id.button_apply).setOnClickListener(this);
		// The cover behind the plugin gets the same pixel height as the lock screen's plugin area.
		pluginHeight = getResources().getDimensionPixelOffset(R.dimen.lock_screen_plugin_height);
		RelativeLayout layout = findViewById(R.id.plugin_cover_bg);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		params.height = pluginHeight;
		layout.setLayoutParams(params);
		// Cancel is the default result, so leaving with back, or applying with slideSet 4, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_apply:
			// The base class saves first, then the blur level is stored under the slide-style key
			// and the color under the one the lock screen's plugins read.
			super.saveBlurProgress();
			preferences.putInt("SLIDE_BACKGROUND_BLUR_PROGRESS", blurProgress);
			preferences.putInt("PLUGIN_CALENDAR_COLOR", lockSettings.unlockColor);
			if (slideSet == 4) {
				finish();
			} else {
				config.putInt("MAIN_SCREEN_STYLE", 0);
				// The unlock mode comes from an overridable method, so a subclass can store a
				// different mode with the same flow.
				config.putInt("UNLOCK_MODE", getUnlockMode());
				finishWithResult(false);
			}
			break;
		}
	}

	@Override
	public void onColorSelected(int color) {
		lockSettings.unlockColor = color;
		colorView.setColor(color);
	}

	/** The UNLOCK_MODE of this slide (AppConstants.lockLayouts). */
	protected int getUnlockMode() {
		// The plain vertical slide stores mode 1.
		return 1;
	}
}
