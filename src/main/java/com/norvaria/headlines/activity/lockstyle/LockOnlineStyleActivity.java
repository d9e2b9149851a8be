/*
 * Lets the user fill the picture slots of an online lock-screen style, set a wallpaper blur level,
 * and save the result as the lock-screen image. onCreate loads the style named by the launching
 * intent into the shape view, which calls onPictureChosen when a slot needs a picture. That opens
 * the image picker, and onActivityResult sends a request-16 result on to the crop screen, then on
 * request 256 puts the cropped file into the slot. Apply runs the save on a worker thread that
 * writes a PNG of the shape view, then posts back to the UI thread to clear the view, broadcast,
 * and finish with RESULT_OK.
 */
package com.norvaria.headlines.activity.lockstyle;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.WallpaperActivity;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleData;
import com.norvaria.headlines.custom.CropOnLinePictureActivity;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.StyleLoader;
import com.norvaria.headlines.ztui.lockstyle.LockStyleOnlineShapeView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * <ul>
 * activity界面
 * <li>设置界面的选项和按钮动作</li>
 * <li>保存作为锁屏界面的壁纸</li>
 * </ul>
 */
public class LockOnlineStyleActivity extends WallpaperActivity implements View.OnClickListener, LockStyleOnlineShapeView.OnlineShapeListener {

	private StyleLoader styleLoader;

	/**
	 * Stays null when the intent carries no style name, which is why onDestroy checks it.
	 */
	private LockStyleOnlineShapeView shapeView;

	private DiscreteSeekBar blurSeekBar;

	private View blurLayout;

	/**
	 * Becomes true only when the show animation ends and false only when the hide animation ends,
	 * not when either starts.
	 */
	private boolean panelShown = false;

	/**
	 * Built as a field during construction, so it posts to the UI thread; the save thread uses it
	 * to hand back finishing work.
	 */
	private Handler handler = new Handler();

	private Dialog loadingDialog;

	/**
	 * Set by onPictureChosen and used both as the crop screen's EXTRA_FILE_NAME and as the file
	 * later given to setPicture.
	 */
	private String picturePath;

	/**
	 * Width and height come from the loaded StyleData and are stored on apply; they stay 0 if no
	 * style loaded.
	 */
	private int picWidth;

	private int picHeight;

	/**
	 * Slot index remembered across the picker and crop activities, so the request-256 result
	 * reaches the same slot.
	 */
	private int styleIndex;
	
	private int imageSize;
	
	private String styleFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.fullScreen = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_online_style);
		// Restores the last applied blur level, 0 when none was stored, so the seek bar below
		// starts there.
		blurProgress = preferences.getInt("ONLINE_BACKGROUND_BLUR_PROGRESS", 0);
		loadWallpaper(false);
		setupStatusBar();
		setupNavigationBar();
		Intent intent = getIntent();
		if (intent != null) {
			styleFileName = intent.getStringExtra("EXTRA_MAINSCREEN_STYLE_FILE_NAME");
			if (!TextUtils.isEmpty(styleFileName)) {
				styleLoader = new StyleLoader(deviceInfo.screenWidth, deviceInfo.screenHeight);
				shapeView = findViewById(R.id.view_style_online);
				StyleData styleData = styleLoader.loadStyle(styleFileName);
				// A style that fails to load leaves the view not set up and with no listener, so
				// no slot can request a picture.
				if (styleData != null) {
					picWidth = styleData.getWidth();
					picHeight = styleData.getHeight();
					shapeView.setUpView(styleData);
					shapeView.setOnViewDetectedListener(this);
				}
			}
		}
		findViewById(R.id.background_bg).setOnClickListener(this);
		findViewById(R.id.btn_style_edit).setOnClickListener(this);
		findViewById(R.id.btn_style_apply).setOnClickListener(this);
		findViewById(R.id.ll_main_screen_style_online_blur).setOnClickListener(this);
		blurLayout = findViewById(R.id.ll_main_screen_style_online_blur);
		blurSeekBar = findViewById(R.id.sb_main_screen_style_online_blur);
		blurSeekBar.setOnProgressChangeListener(new ProgressListener());
		// The seek bar range is 0 to 100, the same scale as the stored blur value.
		blurSeekBar.setMax(100);
		blurSeekBar.setProgress(blurProgress);
		View view = LayoutInflater.from(this).inflate(R.layout.layout_loading_large, null);
		loadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		loadingDialog.setContentView(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The returned intent is redirected to the crop activity, carrying the remembered path
			// and size, and its result comes back as request 256.
			if (requestCode == 16 && data != null) {
				data.setClass(this, CropOnLinePictureActivity.class);
				data.putExtra("EXTRA_FILE_NAME", picturePath);
				data.putExtra("EXTRA_IMAGE_SIZE", imageSize);
				startActivityForResult(data, 256);
			} else if (requestCode == 256) {
				shapeView.setPicture(styleIndex, picturePath);
			}
		}
	}

	/**
	 * 调用系统相册选取图片
	 */
	@Override
	public void onPictureChosen(int index, int size, String path) {
		styleIndex = index;
		imageSize = size;
		picturePath = path;
		// The picture arrives later in onActivityResult, so the chosen slot is kept in fields
		// first.
		LockerUtils.pickImage(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shapeView != null) {
			shapeView.recycle();
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (blurSeekBar != null) {
			blurSeekBar.setOnProgressChangeListener(null);
		}
	}

	/**
	 * 按返回键，如果控制面板显示则隐藏，否则，退出
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open blur panel and only leaves the screen when the panel is
		// already hidden.
		if (panelShown) {
			hidePanel();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_style_edit:
			showPanel();
			break;
		case R.id.btn_style_apply:
			saveBlurProgress();
			break;
		case R.id.background_bg:
			hidePanel();
			break;
		}
	}

	/**
	 * 显示设置面板
	 */
	private void showPanel() {
		if (!panelShown) {
			// Slides the panel up from one panel height below its place to its laid-out position
			// over 300 ms; it becomes visible as soon as the slide starts.
			Animator animator = ObjectAnimator.ofFloat(blurLayout, "translationY", blurLayout.getHeight(), 0);
			animator.setDuration(300L);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {
					blurLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					panelShown = true;
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}
			});
			animator.start();
		}
	}

	/**
	 * 隐藏设置面板
	 */
	private void hidePanel() {
		if (panelShown) {
			// The panel stays VISIBLE and is only moved out of view, its height plus navBarHeight
			// downward.
			Animator animator = ObjectAnimator.ofFloat(blurLayout, "translationY", 0, blurLayout.getHeight() + navBarHeight);
			animator.setDuration(300L);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					panelShown = false;
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}
			});
			animator.start();
		}
	}

	/**
	 * 在后台线程中保存样式设置
	 */
	@Override
	protected void saveBlurProgress() {
		// The spinner goes up on the UI thread before the worker starts, and the worker's posted
		// runnables take it down on success or failure.
		loadingDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The base class save runs on the worker thread along with the preference
					// writes and bitmap capture.
					LockOnlineStyleActivity.super.saveBlurProgress();
					// Marks style 1 as the main screen style; the slide-style screen writes 0 to
					// the same key.
					config.putInt("MAIN_SCREEN_STYLE", 1);
					preferences.putInt("ONLINE_PIC_WIDTH", picWidth);
					preferences.putInt("ONLINE_PIC_HEIGHT", picHeight);
					preferences.putInt("ONLINE_BACKGROUND_BLUR_PROGRESS", blurProgress);
					// The view is captured before clear and recycle, because the bitmap must be
					// taken while the shapes are still drawn; the view is cleared on the UI thread.
					LockerUtils.saveBitmap(LockerUtils.getOnlineStylePath(LockOnlineStyleActivity.this), LockerUtils.captureView(shapeView), Bitmap.CompressFormat.PNG);
					// 数据保存完毕后，在UI线程中做收尾工作
					// 发送广播并返回结果
					handler.post(new Runnable() {

						@Override
						public void run() {
							shapeView.clear();
							shapeView.recycle();
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							Intent intent = new Intent("com.norvaria.headlines.action.CHANGE_MYPHOTO");
							sendBroadcast(intent);
							// The launching intent is sent back with the style name so the caller
							// learns which style was applied.
							Intent data = getIntent();
							data.putExtra("EXTRA_MAINSCREEN_STYLE_FILE_NAME", styleFileName);
							setResult(RESULT_OK, data);
							finish();
						}
					});
				} catch (Exception e) {
					// A failed save takes the spinner away, so the screen stays usable.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 应用模糊进度
	 */
	private void applyBlur(int progress) {
		// Only reached when a drag ends, with the last value reported.
		super.setBlurProgress(progress);
	}

	/**
	 * 自定义滑动条的事件处理
	 */
	private class ProgressListener implements DiscreteSeekBar.OnProgressChangeListener {

		/**
		 * Each step of a drag only stores the value; for a drag from 0 to 40 many steps arrive,
		 * but applyBlur runs once with 40 in onStopTrackingTouch.
		 */
		int progress;

		@Override
		public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
			applyBlur(progress);
		}

		@Override
		public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
			progress = value;
		}
	}
}
