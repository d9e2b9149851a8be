/*
 * Shows a window over the keyguard that closes on any touch or on request, and can run Spass
 * fingerprint identification that broadcasts an unlock on success. Callers open it through start,
 * which records in a static field whether identification should begin at once. They close it
 * through hide, which broadcasts an action that ActionReceiver turns into finish. The receiver
 * also applies brightness changes, starts or cancels identification as the screen turns on or off,
 * and handles account confirmation leading to the password setup screen. The identifying flag
 * keeps at most one identification running, and onDestroy unregisters the receiver, drops pending
 * retries and cancels identification.
 */
package com.norvaria.headlines.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.FingerprintUtils;
import com.norvaria.headlines.utils.LockStateUtils;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.AccountHelper;

import java.io.IOException;

@SuppressLint({ "InlinedApi", "NewApi" })
public class DismissActivity extends Activity {

	private static final String TAG = DismissActivity.class.getCanonicalName();

	private PrefDao lockSettings;
	private BasePrefs passwordPrefs;
	private ActionReceiver actionReceiver = null;
	private StatsManager analyticsHelper;
	private boolean dailySession = false;
	private ConfigStore passwordChecker;
	private Handler handler = new Handler();
	private int passwordStyle;
	private int unlockStyle;
	private boolean fingerprintEnabled;
	private boolean fingerprintSupported = false;
	private boolean identifying = false;
	private boolean identifyFailed;
	private boolean fingerprintBroadcastSent;
	// Static so that start can pass the choice to onCreate of the instance it launches; it keeps
	// its last value for later launches too.
	private static boolean pendingIdentify;

	private SpassFingerprint spassFingerprint;

	// Launches only when LockStateUtils reports the device as not locked. clearTask adds
	// CLEAR_TOP, which closes activities above an existing instance in its task. Any exception is
	// ignored and nothing starts.
	public static void start(Context context, boolean clearTask, boolean startIdentify) {
		try {
			if (!LockStateUtils.isLocked(context)) {
				Intent intent = new Intent(context, DismissActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(clearTask){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				pendingIdentify = startIdentify;
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}
	
	public static void hide(Context context){
		Intent intent = new Intent("com.norvaria.headlines.action.hide.dismissact");
		// Limited to this package so that only this app's receivers get the broadcast.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		analyticsHelper = StatsManager.getInstance(getApplicationContext());
		lockSettings = PrefDao.getInstance(LockerApplication
				.getInstance());
		passwordPrefs = new BasePrefs(LockerApplication.getInstance());
		passwordChecker = new ConfigStore(LockerApplication.getInstance());
		passwordStyle = lockSettings
				.getInt("UNLOCK_PASSWORD_STYLE");
		unlockStyle = lockSettings.getInt("UNLOCK_STYLE");
		Window window = getWindow();

		WindowManager.LayoutParams params = window.getAttributes();
		// These flags let the window show above the keyguard and dismiss a non-secure one.
		params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// The layout, dim and translucency flags need newer API levels, so they are added only
		// where the level supports them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			}
		}
		window.setAttributes(params);
		if (new AppPrefs(this).getBoolean("HIDE_STATUS_BAR", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		fingerprintEnabled = passwordPrefs.getBoolean(
				"PASSWORD_FINGERPRINT", false);
		fingerprintSupported = FingerprintUtils.isSupported(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvaria.headlines.action.hide.dismissact");
		filter.addAction("com.norvaria.headlines.action.GOOGLE");
		filter.addAction("com.norvaria.headlines.action.TOOL_SCREEN_BRIGHTNESS");
		// Identification is set up only when the device supports it, the user enabled it and the
		// unlock style is not slide. Only then is the screen on/off action registered, so
		// spassFingerprint is never null when that action arrives.
		if (fingerprintSupported && fingerprintEnabled
				&& !UnlockStyleUtils.isSlideStyle(unlockStyle)) {
			filter.addAction("com.norvaria.headlines.action.custome_scrren_on_off");
			spassFingerprint = new SpassFingerprint(this);
			if(pendingIdentify){
				startFingerprintIdentify();
			}
		}
		actionReceiver = new ActionReceiver();
		// Only senders holding this permission can deliver actions to the receiver.
		registerReceiver(actionReceiver, filter, "com.norvaria.headlines.permission.INTERNAL_BROADCAST", null);
		// Any touch on the window finishes the activity.
		window.getDecorView().setOnTouchListener(new TouchDismissListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics resume and pause run only in sessions the once-per-day check allows. onPause
		// reads the same flag, so the two calls stay paired.
		dailySession = LockerUtils
				.reportUmengOncePerDay(this);
		if (dailySession) {
			analyticsHelper.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dailySession) {
			analyticsHelper.onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
		// Removes a pending 3000 ms retry so it cannot restart identification after the activity
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
		cancelFingerprintIdentify();
	}

	private void startFingerprintIdentify() {
		try {
			boolean hasRegisteredFinger = spassFingerprint.hasRegisteredFinger();
			// With no enrolled finger, identification is not attempted and nothing is broadcast.
			if (!hasRegisteredFinger) {
				Logger.debug(TAG, "Please register finger first");
				return;
			}
			// Prevents a second identification while one is running. The flag is set before the
			// call and reset if the call throws.
			if (!identifying) {
				try {
					identifying = true;
					spassFingerprint.startIdentify(identifyListener);
					Logger.debug(TAG, "Please identify finger to verify you");
				} catch (SpassInvalidStateException e) {
					identifying = false;
					// When the service denies the operation, a FINGERPRINT broadcast with flag 1
					// goes out at most once per activity instance, because
					// fingerprintBroadcastSent is never reset. If the previous attempt failed, an
					// extra records that and identifyFailed is cleared.
					if (e.getType() == SpassInvalidStateException.STATUS_OPERATION_DENIED) {
						if(!fingerprintBroadcastSent){
							fingerprintBroadcastSent = true;
							Intent intent = new Intent("com.norvaria.headlines.action.FINGERPRINT");
							intent.putExtra("FINGERPRINT_FLAG", 1);
							if(identifyFailed){
								identifyFailed = false;
								intent.putExtra("FINGERPRINT_FLAG_IDENTIFY ", true);
							}
							sendBroadcast(intent);
						}
						Logger.debug(TAG,
								"Exception: " + e.getMessage());
					}
				} catch (IllegalStateException e) {
					identifying = false;
					Logger.debug(TAG, "Exception: " + e);
				}
			} else {
				Logger.debug(TAG, "Please cancel Identify first");
			}
		} catch (UnsupportedOperationException e) {
			Logger.debug(TAG,
					"Fingerprint Service is not supported in the device");
		}
	}

	private void cancelFingerprintIdentify() {
		try {
			// Cancels only after an identification was started, so a null spassFingerprint is
			// never touched when fingerprint was not set up.
			if (identifying) {
				try {
					spassFingerprint.cancelIdentify();
				} catch (IllegalStateException ise) {
				}
				identifying = false;
			}
		} catch (UnsupportedOperationException e) {
		}
	}

	private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

		@Override
		public void onFinished(int eventStatus) {
			Logger.debug(TAG, "identify finished : reason="
					+ FingerprintUtils.getStatusName(eventStatus));
			int fingerprintIndex = 0;
			// Cleared first so that the retry paths below can start a new identification.
			identifying = false;
			try {
				fingerprintIndex = spassFingerprint.getIdentifiedFingerprintIndex();
			} catch (IllegalStateException ise) {
				Log.e(TAG, ise.getMessage());
			}
			switch (eventStatus) {
			case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
				Logger.debug(TAG,
						"onFinished() : Identify authentification Success with FingerprintIndex : "
								+ fingerprintIndex);
				sendUnlockBroadcast();
				break;

			case SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS:
				Logger.debug(TAG,
						"onFinished() : Password authentification Success");
				break;
			// A timeout restarts identification at once, without a delay.
			case SpassFingerprint.STATUS_TIMEOUT_FAILED:
				startFingerprintIdentify();
				break;

			case SpassFingerprint.STATUS_USER_CANCELLED:
				Logger.debug(TAG,
						"onFinished() : Authentification Fail for user cancel");
				break;

			default:

				Logger.debug(TAG,
						"onFinished() : Authentification Fail for identify");
				// The failure is recorded so that a later denied start can report it. The flag 0
				// broadcast reports this failed attempt.
				identifyFailed = true;
				Intent intent = new Intent("com.norvaria.headlines.action.FINGERPRINT");
				intent.putExtra("FINGERPRINT_FLAG", 0);
				sendBroadcast(intent);
				// retry identification after a short pause
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startFingerprintIdentify();
					}
				}, 3000);
				break;

			}

		}

		@Override
		public void onReady() {
			Logger.debug(TAG, "identify state is ready");
		}

		@Override
		public void onStarted() {
			Logger.debug(TAG, "User touched fingerprint sensor!");
		}
	};

	class TouchDismissListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			finish();
			return true;
		}
	}

	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.norvaria.headlines.action.GOOGLE"
					.equals(action)) {
				AccountManager accountManager = AccountManager
						.get(DismissActivity.this);
				Account account = AccountHelper
						.getAccount(DismissActivity.this);
				// When credentials are confirmed, stops the activity watch and then opens password
				// setup. An error or a false result changes nothing.
				AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle result = future.getResult();
							if (result != null) {
								if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
									LockScreenManager.getInstance(
											getApplicationContext())
											.stopActivityWatch();
									showPasswordSetup();
								}
							}
						} catch (OperationCanceledException
								| AuthenticatorException | IOException e) {
						}
					}
				};
				// Without an account nothing happens. With one, tryUnlock is called right after
				// the confirmation request, without waiting for the callback.
				if (account != null) {
					accountManager.confirmCredentials(account, null,
							DismissActivity.this, callback, null);
					LockScreenManager.getInstance(
							getApplicationContext()).tryUnlock(
							AccountHelper.accountPackage);
				}
			} else if ("com.norvaria.headlines.action.hide.dismissact".equals(action)) {
				DismissActivity.this.finish();
			} else if ("com.norvaria.headlines.action.TOOL_SCREEN_BRIGHTNESS"
					.equals(action)) {
				// A missing brightness extra falls back to 128.
				int brightness = intent.getIntExtra(
						"EXTRA_SCREEN_BRIGHTNESS", 128);
				setScreenBrightness(brightness);
			} else if ("com.norvaria.headlines.action.custome_scrren_on_off"
					.equals(action)) {
				// The extra has the same name as the action. True starts identification and false
				// cancels it; a missing extra counts as true.
				boolean show = intent.getBooleanExtra(
						"com.norvaria.headlines.action.custome_scrren_on_off", true);
				if (show) {
					startFingerprintIdentify();
				} else {
					cancelFingerprintIdentify();
				}
			}
		}
	}

	private void sendUnlockBroadcast() {
		Intent intent = new Intent("com.norvaria.headlines.action.UNLOCK");
		intent.putExtra("EXTRA_PKGNAME", "");
		sendBroadcast(intent);
	}

	private void showPasswordSetup() {
		// Chooses the pattern screen when the password style is pattern and a pattern is stored,
		// otherwise the digit screen when the style is digit and a password is stored. If neither
		// matches, or the intent is null, nothing starts.
		if (UnlockStyleUtils.isPatternStyle(passwordStyle)
				&& passwordChecker.hasPattern()) {
			Intent intent = UnlockStyleUtils.getPatternIntent(DismissActivity.this,
					unlockStyle);
			if (intent != null) {
				intent.putExtra("PASSWORD_SET_TITLE", true);
				startActivity(intent);
			}
		} else if (UnlockStyleUtils.isDigitStyle(passwordStyle)
				&& passwordChecker.hasPassword()) {
			Intent intent = UnlockStyleUtils.getDigitIntent(DismissActivity.this,
					unlockStyle);
			if (intent != null) {
				intent.putExtra("PASSWORD_SET_TITLE", true);
				startActivity(intent);
			}
		}
	}

	private void setScreenBrightness(int brightness) {
		try {
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// Maps 0–255 onto 0.0–1.0, so the default 128 gives about 0.502. Errors are ignored
			// and the brightness stays as it was.
			params.screenBrightness = brightness * (1.0f / 255.0f);
			window.setAttributes(params);
		} catch (Exception e) {
		}
	}
}
