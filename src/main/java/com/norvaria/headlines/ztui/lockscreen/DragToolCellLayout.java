/*
 * Runs the lock screen's quick-tools panel: buttons for Wi-Fi, mobile data, airplane mode,
 * Bluetooth, ringer mode, flashlight, calculator and wallpaper shuffle, plus a brightness seek
 * bar. Child views are found once after inflation. Each attach reads the current system states
 * through the shared SystemToggles instance, wires the listeners, and registers a broadcast
 * receiver and two content observers that call the refresh methods whenever the system state
 * changes; detaching unregisters all three. Taps toggle a setting and report the result through
 * the parent LockScreen, while long presses and some failure codes broadcast an unlock intent
 * naming a settings action. Brightness is previewed while the bar is dragged and saved when it is
 * released.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.DeviceCompat;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.SystemToggles;
import com.norvaria.headlines.utils.helper.CalculatorLauncher;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DragToolCellLayout extends LockLayout implements View.OnClickListener,
		View.OnLongClickListener, DiscreteSeekBar.OnProgressChangeListener
{
	private static final String TAG = DragToolCellLayout.class.getSimpleName();

	private ImageView dragToolArrow;
	private RecyclingImageView airplaneButton;
	private RecyclingImageView mobileDataButton;
	private RecyclingImageView wifiButton;
	private RecyclingImageView bluetoothButton;
	private RecyclingImageView ringerButton;
	private DiscreteSeekBar lightSeekBar;
	private RecyclingImageView flashlightButton;
	private RecyclingImageView calculatorButton;
	private RecyclingImageView wallpaperButton;

	/**
	 * Every toggle, state query and brightness call in this class goes through this single
	 * instance.
	 */
	private SystemToggles toolManager;
	/**
	 * The receiver and both observers are created on the first attach and reused on later ones;
	 * each keeps its own registered flag, so repeated register or unregister calls do nothing.
	 */
	private ToolStateReceiver stateReceiver;
	private MobileDataObserver mobileDataObserver;
	private BrightnessObserver brightnessObserver;

	/**
	 * Null until setLockScreen is called; while it is null, notifyLockScreen drops every message.
	 */
	private LockScreen lockScreen;

	/**
	 * Runs the delayed flashlight toggle and is the callback handler for both content observers.
	 */
	private Handler handler = new Handler();
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, so setProgress calls from
	 * refreshBrightness never preview or save brightness.
	 */
	private boolean seekBarTracking = false;
	/**
	 * Changed only by the delayed toggle result, so for about 200 ms after a tap it can disagree
	 * with the icon that was just swapped.
	 */
	private boolean flashlightOn = false;
	/**
	 * Empty or null means no calculator was found, and a calculator tap then shows the not-found
	 * message.
	 */
	private String calculatorPackage;

	public DragToolCellLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		toolManager = SystemToggles.getInstance(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// initTools dereferences these buttons, so the lookups must finish here, before the first
		// attach.
		findViews();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Runs on every attach, so button states are re-read each time the panel returns to a
		// window.
		initTools();

		if (stateReceiver == null)
		{
			stateReceiver = new ToolStateReceiver();
		}
		stateReceiver.register(context);

		if (mobileDataObserver == null)
		{
			mobileDataObserver = new MobileDataObserver(handler);
		}
		mobileDataObserver.register(context);

		if (brightnessObserver == null)
		{
			brightnessObserver = new BrightnessObserver(handler);
		}
		brightnessObserver.register(context);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (stateReceiver != null)
		{
			stateReceiver.unregister(context);
		}

		if (mobileDataObserver != null)
		{
			mobileDataObserver.unregister(context);
		}

		if (brightnessObserver != null)
		{
			brightnessObserver.unregister(context);
		}
	}

	/**
	 * 查找页面子控件的引用
	 */
	private void findViews()
	{
		// 获取指示器箭头的引用
		dragToolArrow = findViewById(R.id.drag_tool_arrow_iv);

		// 获取各个工具按钮引用
		wifiButton = findViewById(R.id.tool_wifi);
		mobileDataButton = findViewById(R.id.tool_mobiledata);
		airplaneButton = findViewById(R.id.tool_airplane);
		bluetoothButton = findViewById(R.id.tool_bluetooth);
		ringerButton = findViewById(R.id.tool_ringer_mode);

		// 获取亮度滑竿的引用
		lightSeekBar = findViewById(R.id.light);

		flashlightButton = findViewById(R.id.tool_flashlight);
		calculatorButton = findViewById(R.id.tool_calculator);
		wallpaperButton = findViewById(R.id.shuffle_wallpaper);
	}

	/**
	 * 设置拖屏工具页面的箭头指示样式
	 */
	public void setDragToolArrow(int direction)
	{
		// Direction 0 shows the up arrow and 1 the down arrow; any other value, or a layout
		// without the arrow view, leaves the image unchanged.
		if (dragToolArrow != null)
		{
			switch (direction)
			{
			case 0:
				dragToolArrow.setImageResource(R.drawable.drag_tool_arrow_up);
				break;
			case 1:
				dragToolArrow.setImageResource(R.drawable.drag_tool_arrow_down);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 工具相关
	 */
	private static long lastClickTime;
	/**
	 * Latest seek-bar value scaled to 0–255; for example, value 50 gives 127.
	 */
	int brightness;
	/**
	 * Last value sent to previewBrightness, used to skip previews for small moves.
	 */
	int appliedBrightness;

	/**
	 * 初始化各个功能按钮状态
	 */
	private void initTools()
	{
		// 更新各项工具状态
		refreshWifiState();
		refreshBluetoothState();
		refreshRingerState();
		refreshMobileDataState();
		refreshAirplaneState();
		refreshBrightness();
		findCalculatorPackage();

		// 设置按钮的点击样式
		setClickState(wifiButton);
		setClickState(bluetoothButton);
		setClickState(ringerButton);
		setClickState(mobileDataButton);
		setClickState(airplaneButton);
		setClickState(flashlightButton);
		setClickState(calculatorButton);
		setClickState(wallpaperButton);

		// 设置单击响应事件
		wifiButton.setOnClickListener(this);
		bluetoothButton.setOnClickListener(this);
		ringerButton.setOnClickListener(this);
		mobileDataButton.setOnClickListener(this);
		airplaneButton.setOnClickListener(this);
		flashlightButton.setOnClickListener(this);
		calculatorButton.setOnClickListener(this);
		wallpaperButton.setOnClickListener(this);

		// 设置长按响应
		wifiButton.setOnLongClickListener(this);
		bluetoothButton.setOnLongClickListener(this);
		ringerButton.setOnLongClickListener(this);
		mobileDataButton.setOnLongClickListener(this);
		airplaneButton.setOnLongClickListener(this);

		// 设置seekbar响应
		lightSeekBar.setOnProgressChangeListener(this);
	}

	/**
	 * 查找计算器Package
	 */
	private void findCalculatorPackage()
	{
		// Any exception thrown during the lookup leaves calculatorPackage as it was.
		try
		{
			// If the cached package is still installed it is used directly; otherwise every
			// installed package is scanned in order and the first match is taken.
			if (!LockerUtils.isPackageInstalled(context, AppConstants.calculatorPackage))
			{
				List<PackageInfo> packages = context.getPackageManager()
						.getInstalledPackages(0);
				for (int i = 0; i < packages.size(); i++)
				{
					PackageInfo packageInfo = packages.get(i);
					// Because && binds tighter than ||, a package matches when it is a system app
					// whose name contains "Calculator", or when it is any app whose name contains
					// "calculator".
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
							&& packageInfo.packageName.contains("Calculator")
							|| packageInfo.packageName.contains("calculator"))
					{
						calculatorPackage = packageInfo.packageName;

						// Caching the match in the shared constant lets later calls take the
						// installed-check path instead of rescanning.
						AppConstants.calculatorPackage = calculatorPackage;
						return;
					}
				}
			} else
			{
				calculatorPackage = AppConstants.calculatorPackage;
			}
		} catch (Exception e)
		{}
	}

	// 设置父容器的引用
	public void setLockScreen(LockScreen lockScreen)
	{
		this.lockScreen = lockScreen;
	}

	// 发送广播，解锁并打开指定的Package或设置页面
	private void sendUnlockWithPackage(String pkgName)
	{
		Intent intent = new Intent("com.norvaria.headlines.action.UNLOCK_WITH_PKG");
		// The extra carries a package name, a Settings action string, or the
		// "PACKAGE_TOOL_WARNING" marker, depending on the caller.
		intent.putExtra("EXTRA_PKGNAME", pkgName);
		context.sendBroadcast(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void onClick(View v)
	{
		// Taps that come within 800 ms of the last accepted tap are ignored on every button.
		if (isRapidClick())
		{
			return;
		}

		switch (v.getId())
		{
		case R.id.tool_wifi:
			// Toggle results: 0 means turned off, 1 turned on, and -2 sends the warning unlock
			// broadcast; any other value does nothing. The icon is not updated here but by the
			// receiver when the system broadcasts the change.
			int wifiState = toolManager.toggleWifi();
			if (wifiState == 0)
			{
				notifyLockScreen(R.string.tip_tool_wifi_close);
			} else if (wifiState == 1)
			{
				notifyLockScreen(R.string.tip_tool_wifi_open);
			} else if (wifiState == -2)
			{
				sendUnlockWithPackage("PACKAGE_TOOL_WARNING");
			}
			break;
		case R.id.tool_bluetooth:
			int bluetoothState = toolManager.toggleBluetooth();
			if (bluetoothState == 0)
			{
				notifyLockScreen(R.string.tip_tool_bluetooth_close);
			} else if (bluetoothState == 1)
			{
				notifyLockScreen(R.string.tip_tool_bluetooth_open);
			} else if (bluetoothState == -2)
			{
				sendUnlockWithPackage("PACKAGE_TOOL_WARNING");
			}
			break;
		case R.id.tool_ringer_mode:
			// The returned ringer mode picks the tip; an unknown mode shows nothing.
			switch (toolManager.toggleRingerMode())
			{
			case AudioManager.RINGER_MODE_SILENT:
				notifyLockScreen(R.string.tip_tool_ringer_mode_silent);
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				notifyLockScreen(R.string.tip_tool_ringer_mode_vibrate);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				notifyLockScreen(R.string.tip_tool_ringer_mode_ring);
				break;
			default:
				break;
			}
			break;
		case R.id.tool_mobiledata:
			// -2 reports no SIM card, -1 asks for an unlock into data-roaming settings, and 0 or 1
			// report the new state.
			int mobileDataState = toolManager.toggleMobileData();
			if (mobileDataState == -2)
			{
				notifyLockScreen(R.string.not_install_sim_card);
			} else if (mobileDataState == -1)
			{
				sendUnlockWithPackage(Settings.ACTION_DATA_ROAMING_SETTINGS);
			} else if (mobileDataState == 0)
			{
				notifyLockScreen(R.string.tip_tool_mobile_data_close);
			} else if (mobileDataState == 1)
			{
				notifyLockScreen(R.string.tip_tool_mobile_data_open);
			}
			break;
		case R.id.tool_airplane:
			// -1 asks for an unlock into airplane-mode settings, since this toggle can fail there.
			int airplaneState = toolManager.toggleAirplaneMode();
			if (airplaneState == -1)
			{
				sendUnlockWithPackage(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			} else if (airplaneState == 0)
			{
				notifyLockScreen(R.string.tip_tool_airplane_close);
			} else if (airplaneState == 1)
			{
				notifyLockScreen(R.string.tip_tool_airplane_open);
			}
			break;
		case R.id.tool_flashlight:
			// The icon and tip flip at once from flashlightOn; the hardware toggle follows 200 ms
			// later, and its result sets flashlightOn, or shows device_unable on -2.
			if (flashlightOn)
			{
				flashlightButton.setImageResource(R.drawable.tool_flashlight_close);
				notifyLockScreen(R.string.tip_tool_flash_light_close);
			} else
			{
				flashlightButton.setImageResource(R.drawable.tool_flashlight_open);
				notifyLockScreen(R.string.tip_tool_flash_light_open);
			}
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					int state = toolManager.toggleFlashlight();
					if (state == -2)
					{
						notifyLockScreen(R.string.device_unable);
					} else if (state == 1)
					{
						flashlightOn = true;
					} else if (state == 0)
					{
						flashlightOn = false;
					}
				}
			}, 200L);
			break;
		case R.id.shuffle_wallpaper:
			sendShuffleWallpaper();
			break;
		case R.id.tool_calculator:
			if (!TextUtils.isEmpty(calculatorPackage))
			{
				// Launch mode 1 is used for the iOS7 theme or when offline, and mode 2 otherwise.
				boolean isIOS7Theme = LockerUtils.isIOS7Theme();
				boolean isOffline = DeviceCompat.isOffline();
				if (isIOS7Theme || isOffline)
				{
					CalculatorLauncher.launch(context, 1, calculatorPackage);
				} else
				{
					CalculatorLauncher.launch(context, 2, calculatorPackage);
				}
			} else
			{
				notifyLockScreen(R.string.not_found_calculator);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 是否是快速点击
	 */
	private boolean isRapidClick()
	{
		// Example: last accepted tap at 1000 ms, tap at 1500 gives a span of 500, which is rapid
		// and leaves lastClickTime at 1000; a tap at 1900 gives 900, which is accepted and moves
		// lastClickTime to 1900. A zero or negative span is accepted.
		boolean rapidClick = false;
		long currentTime = System.currentTimeMillis();
		long timespan = currentTime - lastClickTime;
		if (0L < timespan && timespan < 800L)
		{
			rapidClick = true;
		} else
		{
			lastClickTime = currentTime;
		}
		return rapidClick;
	}

	@Override
	public boolean onLongClick(View view)
	{
		switch (view.getId())
		{
		case R.id.tool_wifi:
			sendUnlockWithPackage(Settings.ACTION_WIFI_SETTINGS);
			break;
		case R.id.tool_bluetooth:
			sendUnlockWithPackage(Settings.ACTION_BLUETOOTH_SETTINGS);
			break;
		case R.id.tool_ringer_mode:
			sendUnlockWithPackage(Settings.ACTION_SOUND_SETTINGS);
			break;
		case R.id.tool_mobiledata:
			sendUnlockWithPackage(Settings.ACTION_DATA_ROAMING_SETTINGS);
			break;
		case R.id.tool_airplane:
			sendUnlockWithPackage(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
			break;
		default:
			break;
		}

		// Returning true consumes the long press, so onClick does not also fire when the finger
		// lifts.
		return true;
	}

	@Override
	public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
	{
		if (seekBarTracking)
		{
			// The bar value is treated as a percentage; value 40 gives (int)(0.4 × 255) = 102.
			this.brightness = (int) (value / 100f * 255);
			brightnessChanged = true;
			// A preview fires only for a move of more than 10 steps on the 0–255 scale; with 100
			// applied, 108 is skipped and 112 is previewed. The preview takes the raw percentage,
			// not the scaled value.
			if (Math.abs(brightness - appliedBrightness) > 10)
			{
				appliedBrightness = brightness;
				toolManager.previewBrightness(value);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(DiscreteSeekBar seekBar)
	{
		seekBarTracking = true;
	}

	/**
	 * Set by any tracked progress change and cleared once the value is saved, so a touch that
	 * never moves the bar saves nothing.
	 */
	private boolean brightnessChanged = false;

	@Override
	public void onStopTrackingTouch(DiscreteSeekBar seekBar)
	{
		seekBarTracking = false;
		// Syncing appliedBrightness makes the next drag's preview threshold start from the final
		// value.
		appliedBrightness = brightness;
		if (brightnessChanged)
		{
			brightnessChanged = false;
			// Only the final scaled value of a drag is persisted; earlier values were previews.
			toolManager.saveBrightness(brightness);
		}
	}

	/**
	 * 通过父容器显示提示文字
	 */
	private void notifyLockScreen(int strResId)
	{
		if (lockScreen != null)
		{
			lockScreen.showMessage(strResId);
		}
	}

	// 随机切换Wallpaper
	private void sendShuffleWallpaper()
	{
		int[] location = new int[2];
		// The button's top edge in window coordinates travels with the broadcast as
		// EXTRA_ACTION_SHUFFLE_IMAGE_TOP.
		wallpaperButton.getLocationInWindow(location);
		Intent intent = new Intent("com.norvaria.headlines.action.SHUFFLE_WALLPAPER");
		intent.putExtra("EXTRA_ACTION_SHUFFLE_WALLPAPER", 0);
		intent.putExtra("EXTRA_ACTION_SHUFFLE_IMAGE_TOP", location[1]);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置按钮的按下缩放效果
	 */
	private void setClickState(final View view)
	{
		// Shrinks the button to 80% on press and restores it on release or cancel, each over 200
		// ms; returning false leaves the event for normal click handling.
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// 按下
					ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX",
							1.0f, 0.8f);
					animatorX.setDuration(200L);
					ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY",
							1.0f, 0.8f);
					animatorY.setDuration(200L);

					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(animatorX, animatorY);
					animatorSet.start();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// 放开或者事件被拦截
					ObjectAnimator animatorXUp = ObjectAnimator.ofFloat(view, "scaleX",
							0.8f, 1f);
					animatorXUp.setDuration(200L);
					ObjectAnimator animatorYUp = ObjectAnimator.ofFloat(view, "scaleY",
							0.8f, 1f);
					animatorYUp.setDuration(200L);

					AnimatorSet animatorSetUp = new AnimatorSet();
					animatorSetUp.playTogether(animatorXUp, animatorYUp);
					animatorSetUp.start();
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 刷新WiFi状态
	 */
	private void refreshWifiState()
	{
		// Each refresh method picks the icon and background from one system query; the closed
		// state shares the background_tool_close background.
		if (toolManager.isWifiEnabled())
		{
			wifiButton.setImageResource(R.drawable.tool_wifi_open);
			wifiButton.setBackgroundResource(R.drawable.background_tool_wifi_open);
		} else
		{
			wifiButton.setImageResource(R.drawable.tool_wifi_close);
			wifiButton.setBackgroundResource(R.drawable.background_tool_close);
		}
	}

	/**
	 * 刷新蓝牙状态
	 */
	private void refreshBluetoothState()
	{
		if (toolManager.isBluetoothEnabled())
		{
			bluetoothButton.setImageResource(R.drawable.tool_bluetooth_open);
			bluetoothButton.setBackgroundResource(R.drawable.background_tool_bluetooth_open);
		} else
		{
			bluetoothButton.setImageResource(R.drawable.tool_bluetooth_close);
			bluetoothButton.setBackgroundResource(R.drawable.background_tool_close);
		}
	}

	/**
	 * 刷新铃声状态
	 */
	private void refreshRingerState()
	{
		// A ringer mode outside the three known ones leaves the button unchanged.
		int ringerMode = toolManager.getRingerMode();
		switch (ringerMode)
		{
		case AudioManager.RINGER_MODE_SILENT:
			ringerButton.setImageResource(R.drawable.tool_profiles_silent);
			ringerButton.setBackgroundResource(R.drawable.background_tool_close);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			ringerButton.setImageResource(R.drawable.tool_profiles_vibrate);
			ringerButton.setBackgroundResource(R.drawable.background_tool_profiles_open);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			ringerButton.setImageResource(R.drawable.tool_profiles_ring);
			ringerButton.setBackgroundResource(R.drawable.background_tool_profiles_open);
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新移动网络数据连接状态
	 */
	private void refreshMobileDataState()
	{
		if (toolManager.isMobileDataEnabled())
		{
			mobileDataButton.setImageResource(R.drawable.tool_mobiledata_open);
			mobileDataButton.setBackgroundResource(R.drawable.background_tool_mobiledata_open);
		} else
		{
			mobileDataButton.setImageResource(R.drawable.tool_connect_close);
			mobileDataButton.setBackgroundResource(R.drawable.background_tool_close);
		}
	}

	/**
	 * 刷新飞行模式状态
	 */
	private void refreshAirplaneState()
	{
		if (toolManager.isAirplaneModeOn())
		{
			airplaneButton.setImageResource(R.drawable.tool_airplane_open);
			airplaneButton.setBackgroundResource(R.drawable.background_tool_airplane_open);
		} else
		{
			airplaneButton.setImageResource(R.drawable.tool_airplane_close);
			airplaneButton.setBackgroundResource(R.drawable.background_tool_close);
		}
	}

	/**
	 * 刷新亮度状态
	 */
	private void refreshBrightness()
	{
		float brightness = toolManager.getBrightness();
		// Converts 0–255 to a 0–100 bar value, truncating; brightness 128 gives 50.
		int progress = (int) (brightness / 255f * 100);
		lightSeekBar.setProgress(progress);
	}

	/**
	 * WiFi\Bluetooth\RingMode 状态接收器
	 */
	class ToolStateReceiver extends BroadcastReceiver
	{
		/**
		 * Prevents double registration and unregistering a receiver that was never registered,
		 * either of which makes the Context throw.
		 */
		private boolean registered = false;
		public void unregister(Context context)
		{
			if (registered && null != context)
			{
				context.unregisterReceiver(this);
				registered = false;
			}
		}
		public void register(Context context)
		{
			if (!registered && null != context)
			{
				// 注册wifi、bluetooth、ring mode状态监听
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
				filter.addAction("android.intent.action.ANY_DATA_STATE");
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				context.registerReceiver(this, filter);
				registered = true;
			}
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!TextUtils.isEmpty(action))
			{
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
				{
					refreshWifiState();
				} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
						|| action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
				{
					refreshBluetoothState();
				} else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
				{
					refreshRingerState();
				} else if (action.equals("android.intent.action.ANY_DATA_STATE"))
				{
					refreshMobileDataState();
				} else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
				{
					// Airplane mode affects the radios, so mobile data and Wi-Fi are refreshed
					// along with it.
					refreshAirplaneState();
					refreshMobileDataState();
					refreshWifiState();
				}
			}
		}
	}

	/**
	 * MobileData连接状态监听
	 */
	class MobileDataObserver extends ContentObserver
	{

		private boolean registered = false;
		public void register(Context context)
		{
			if (!registered && null != context)
			{
				// Watches only the exact "mobile_data" secure setting URI, not its descendants.
				context .getContentResolver() .registerContentObserver(	Settings.Secure.getUriFor("mobile_data"), false, this);
				registered = true;
			}
		}

		public void unregister(Context context)
		{
			if (registered && null != context)
			{
				context.getContentResolver().unregisterContentObserver(this);
				registered = false;
			}
		}

		public MobileDataObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);

			refreshMobileDataState();
		}
	}

	/**
	 * Brightness & BrightnessMode 状态监听
	 */
	class BrightnessObserver extends ContentObserver
	{

		private boolean registered = false;
		public void register(Context context)
		{
			if (!registered && null != context)
			{
				Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
				context.getContentResolver().registerContentObserver(brightnessUri, false, this);
				Uri brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
				// The same observer is registered for level and mode, so a change to either one
				// resets the bar.
				context.getContentResolver().registerContentObserver(brightnessModeUri, false, this);
				registered = true;
			}
		}

		public void unregister(Context context)
		{
			if (registered && null != context)
			{
				// One unregister call removes this observer from both URIs.
				context.getContentResolver().unregisterContentObserver(this);
				registered = false;
			}
		}

		public BrightnessObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);

			refreshBrightness();
		}
	}
}
