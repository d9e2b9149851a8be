/*
 * Hosts one unlock widget chosen by loadChildLayout, plus a slide-in menu with recovery routes: a
 * security answer, a backup password, or a Google-account broadcast. The constructor works out the
 * bar heights, onFinishInflate wires up the views, and loadChildLayout can only run after that
 * because it uses lockContainer and menuButton. A correct answer or backup password sends an
 * in-app unlock broadcast and may then open a setup screen for the current lock mode. The menuOpen
 * flag is shared by touch interception and the click handler, and both text fields share one text
 * watcher and one editor-action listener.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.ForegroundAppUtils;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.utils.AccountHelper;

public class PasswordCellLayout extends LockLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, PasscodeLockView.OnPasswordErrorListener {
	private View statusBarView;
	private View navBarView;
	private int statusBarHeight;
	private int navBarHeight;
	
	
	/**
	 * Sent as the unlock broadcast's extra; it stays an empty string unless setMsgPkgname is
	 * called.
	 */
	private String msgPkgName = "";

	private FrameLayout lockContainer;

	/**
	 * lockMode picks the digit or pattern setup route after a recovery, while lockType picks the
	 * child layout and the setup intent.
	 */
	private int lockMode;
	private int lockType;

	private ConfigStore passwordChecker = new ConfigStore(context);

	private LinearLayout securityLayout;
	private TextView securityNotice;
	private EditText securityEntry;

	private LinearLayout passwordLayout;
	private EditText passwordEntry;
	private TextView passwordNotice;
	private TextView questionText;
	private TextView forgetText;
	private TextView backupText;
	private TextView googleText;
	/**
	 * Read once when the view is built; initViews uses it only to show the backup-password menu
	 * entry.
	 */
	private boolean autoStart = appPrefs.getBoolean("AUTO_START_DIY", false);

	private View menuButton;
	/**
	 * Becomes true only when the show animation ends, so during the slide-in, touches outside the
	 * menu are not intercepted.
	 */
	private boolean menuOpen;
	private LinearLayout menuLayout;

	private PasscodeLockView childCellView;
	
	
	public PasswordCellLayout(Context context) {
		this(context, null);
	}

	public PasswordCellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PasswordCellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// When the status bar is hidden, only the status height is set and navBarHeight keeps its
		// default of 0.
		if (!hideStatusBar) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (screenInfo.hasNavigationBar) {
					navBarHeight = screenInfo.navigationBarHeight;
				}
				statusBarHeight = screenInfo.statusBarHeight;
			} else {
				navBarHeight = statusBarHeight = 0;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				statusBarHeight = screenInfo.statusBarHeight;
			} else {
				statusBarHeight = 0;
			}
		}
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		initViews();
	}

	private void initViews() {
		statusBarView = findViewById(R.id.view_status_bar);
		navBarView = findViewById(R.id.view_nativr_bar);

		menuButton = findViewById(R.id.img_password_menu);
		menuButton.setOnClickListener(this);

		forgetText = findViewById(R.id.tv_password_menu_forget);
		forgetText.setOnClickListener(this);
		backupText = findViewById(R.id.tv_password_menu_backup);
		backupText.setOnClickListener(this);
		menuLayout = findViewById(R.id.ll_password_menu);
		lockContainer = findViewById(R.id.lockscreen_container);

		// The spacer views take the heights worked out in the constructor, so content clears the
		// system bars; below KitKat both are 0 and the spacers collapse.
		statusBarView.getLayoutParams().height = statusBarHeight;
		statusBarView.setLayoutParams(statusBarView.getLayoutParams());
		navBarView.getLayoutParams().height = navBarHeight;
		navBarView.setLayoutParams(navBarView.getLayoutParams());
		
		if (autoStart) {
			backupText.setVisibility(View.VISIBLE);
		}

		securityLayout = findViewById(R.id.password_security_layout);
		securityNotice = findViewById(R.id.password_security_notice);
		securityEntry = findViewById(R.id.password_security_entry);
		securityEntry.setOnEditorActionListener(this);
		securityEntry.addTextChangedListener(this);
		
		questionText = findViewById(R.id.question_text);
		String[] questionArray = getResources().getStringArray(R.array.confirm_questions);
		// The stored position is 1-based, and 0 is treated as 1, so position 3 shows
		// questionArray[2] and an unset position shows the first question.
		int questionIndex = appPrefs.getUnlockPosition();
		if (questionIndex == 0) {
			questionIndex = 1;
		}
		questionText.setText(questionArray[questionIndex - 1]);

		findViewById(R.id.security_ok_button).setOnClickListener(this);
		findViewById(R.id.security_cancel_button).setOnClickListener(this);
		
		passwordLayout = findViewById(R.id.password_layout);
		passwordEntry = findViewById(R.id.password_entry);
		passwordEntry.setOnEditorActionListener(this);
		passwordEntry.addTextChangedListener(this);
		passwordNotice = findViewById(R.id.password_notice);
		googleText = findViewById(R.id.google_text);
		if (AccountHelper.getAccount(context) != null) {
			googleText.setVisibility(View.VISIBLE);
			googleText.setOnClickListener(this);
		}
		findViewById(R.id.cancel_button).setOnClickListener(this);
		findViewById(R.id.positive_button).setOnClickListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		// A touch outside the open menu closes it and is consumed here, so the unlock widget
		// underneath never receives it.
		if (menuOpen && !ViewUtils.isTouchInside(menuLayout, ev)) {
			hideMenu();
			intercept = true;
		} else {
			intercept = super.onInterceptTouchEvent(ev);
		}
		return intercept;
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs for every event, so parent containers cannot take over a gesture that starts on
		// this panel.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	public void loadChildLayout(int type, int mode) {
		lockType = type;
		lockMode = mode;
		int layoutId;
		// Only one unlock widget is held at a time; the predicates are tested in order, and the
		// first match picks the layout.
		lockContainer.removeAllViews();
		if (UnlockStyleUtils.isNumber(lockType))// 数字样式
			layoutId = R.layout.child_number_view;
		else if (UnlockStyleUtils.isPictureStyle(lockType))// 图片样式
			layoutId = R.layout.child_picture_view;
		else if (UnlockStyleUtils.isGPictureStyle(lockType))
			layoutId = R.layout.child_g_picture_view;
		else if (UnlockStyleUtils.isPattern(lockType))// 九宫格样式
			layoutId = R.layout.child_pattern_view;
		else if (UnlockStyleUtils.isPPicture(lockType))
			layoutId = R.layout.child_ppicture_view;
		else if (UnlockStyleUtils.isMixPattern(lockType))//混合图样式
			layoutId = R.layout.child_mix_pattern_view;
		else {
			// The fallback style has no recovery menu, so the menu button is removed from the
			// layout.
			menuButton.setVisibility(View.GONE);
			layoutId = R.layout.child_slidenone_view;// 默认解锁样式
		}
		
		// Every layout listed must have a PasscodeLockView root or the cast throws; it is inflated
		// without a parent, so addView gives it the container's default layout parameters.
		childCellView = (PasscodeLockView) inflater.inflate(layoutId, null);
		childCellView.setShowForgetPassword(true);
		childCellView.setOnPasswordErrorListener(this);
		// Each known widget type is shrunk to 80% by its own scaling method; a type not listed
		// keeps its full size.
		if (childCellView instanceof LockPatternCellLayout) {
			((LockPatternCellLayout) childCellView).scalePattern(0.8f);
		} else if (childCellView instanceof LockPPictureCellLayout) {
			((LockPPictureCellLayout) childCellView).scalePattern(0.8f, 1.0f);
		} else if (childCellView instanceof LockNumberCellLayout) {
			((LockNumberCellLayout) childCellView).scaleNumber(0.8f);
		} else if (childCellView instanceof LockDLCPictureCellLayout) {
			((LockDLCPictureCellLayout) childCellView).scaleLayout(0.8f, 1.0f);
		} else if (childCellView instanceof LockGPictureCellLayout) {
			((LockGPictureCellLayout) childCellView).scaleLayout(0.8f, 1.0f);
		} else if (childCellView instanceof LockMixPatternCellLayout) {
			((LockMixPatternCellLayout) childCellView).scalePattern(0.8f);
		}
		lockContainer.addView(childCellView);
	}

	@Override
	public void onPasswordError(boolean autoStartDiy) {
		// after the fourth failure the menu offers the forgotten-password ways
		showMenu();
	}

	/**
	 * Only a child that already exists receives the name; a child loaded later by loadChildLayout
	 * is not given it here.
	 */
	public void setMsgPkgname(String pkgName) {
		msgPkgName = pkgName;
		if (childCellView != null) {
			childCellView.setMsgPkgname(msgPkgName);
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shared by both fields, so typing in either one puts both notices back to their prompts and
	 * clears a previous wrong-input message.
	 */
	public void afterTextChanged(Editable s) {
		passwordNotice.setText(R.string.enter_backup_password);
		securityNotice.setText(R.string.enter_answer);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = true;

		// Done, next or the enter key (IME_NULL, on its key up) submits the field it came from;
		// other actions return false so they get default handling.
		if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_NULL)) {
			// The key-down half of the enter key is consumed without acting, so one press submits
			// once.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
			// Any field other than securityEntry is treated as the backup-password field.
			if (v == securityEntry) {
				checkSecurityAnswer();
			} else {
				checkPassword();
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * An empty entry is ignored with no message; a wrong one shows the notice and leaves the typed
	 * text in place.
	 */
	private void checkPassword() {
		String password = passwordEntry.getText().toString();

		if (!TextUtils.isEmpty(password)) {
			if (passwordChecker.verifyPassword(password)) {
				sendUnlockBroadcast();
				launchNextActivity();
			} else {
				passwordNotice.setText(R.string.lockbackup_password_wrong);
			}
		}
	}

	/**
	 * setPackage limits delivery to this app's own receivers.
	 */
	private void sendUnlockBroadcast() {
		Intent intent = new Intent("com.norvaria.headlines.action.UNLOCK");
		intent.setPackage(context.getPackageName());
		intent.putExtra("EXTRA_PKGNAME", msgPkgName);
		context.sendBroadcast(intent);
	}

	/**
	 * The digit route needs a stored password and the pattern route a stored pattern; if neither
	 * applies, or the intent is null, only the broadcast has happened.
	 */
	private void launchNextActivity() {
		if (UnlockStyleUtils.isDigitStyle(lockMode) && passwordChecker.hasPassword()) {
			Intent intent = UnlockStyleUtils.getDigitIntent(context, lockType);
			if (intent != null) {
				// The context may not be an Activity, and starting an activity from such a context
				// requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("PASSWORD_SET_TITLE", true);
				context.startActivity(intent);
			}
		} else if (UnlockStyleUtils.isPatternStyle(lockMode) && passwordChecker.hasPattern()) {
			Intent intent = UnlockStyleUtils.getPatternIntent(context, lockType);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("PASSWORD_SET_TITLE", true);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * The menu becomes visible as the animation starts, so it slides in on screen, but menuOpen is
	 * set only when it ends.
	 */
	private void showMenu() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
				menuLayout.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				menuOpen = true;
			}
		});
		menuLayout.startAnimation(animation);
	}

	private void hideMenu() {
		// The flag is cleared at once so a second tap cannot hide the menu twice; the view is made
		// invisible only at the end so the exit animation stays visible.
		menuOpen = false;
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_out);
		Animation.AnimationListener animlistener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
				menuLayout.setVisibility(View.INVISIBLE);
			}
		};
		animation.setAnimationListener(animlistener);
		menuLayout.startAnimation(animation);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_password_menu:
				if (!menuOpen) {
					showMenu();
				} else {
					hideMenu();
				}
				break;
			case R.id.tv_password_menu_forget:
				hideMenu();
				handleForgotPassword();
				break;
			// Swaps the unlock widget for the backup-password form; the menu button stays hidden
			// until cancel or OK restores it.
			case R.id.tv_password_menu_backup:
				hideMenu();
				menuButton.setVisibility(View.INVISIBLE);
				childCellView.setVisibility(View.INVISIBLE);
				passwordLayout.setVisibility(View.VISIBLE);
				break;
			// resetInputs does not touch the menu button, so each cancel or OK branch shows it
			// again itself.
			case R.id.cancel_button:
				resetInputs();
				menuButton.setVisibility(View.VISIBLE);
				break;
			// The menu button comes back whatever the result, and after a wrong password the form
			// stays on screen with its error notice.
			case R.id.positive_button:
				checkPassword();
				menuButton.setVisibility(View.VISIBLE);
				break;
			case R.id.google_text:
				// Without a network a message is shown; with one, nothing is sent unless
				// usage access lets the foreground app be watched.
				if (NetworkUtils.isNetworkAvailable(context)) {
					if (ForegroundAppUtils.hasUsagePermission(context)) {
						Intent intent = new Intent("com.norvaria.headlines.action.GOOGLE");
						intent.setPackage(context.getPackageName());
						context.sendBroadcast(intent);
					}
				} else {
					LockScreenManager.getInstance(context).showMessageResource(R.string.network_unavailable);
				}
				break;
			case R.id.security_cancel_button:
				resetInputs();
				menuButton.setVisibility(View.VISIBLE);
				break;
			case R.id.security_ok_button:
				checkSecurityAnswer();
				menuButton.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Clearing both fields fires afterTextChanged, which also puts both notices back to their
	 * prompts.
	 */
	private void resetInputs() {
		childCellView.setVisibility(View.VISIBLE);
		securityEntry.setText("");
		passwordEntry.setText("");
		passwordLayout.setVisibility(View.INVISIBLE);
		securityLayout.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields belong to this panel's window, so passwordEntry's token closes the keyboard
		// for either one.
		imm.hideSoftInputFromWindow(passwordEntry.getWindowToken(), 0);
	}

	private void handleForgotPassword() {
		// A saved answer opens the security question; otherwise the Google route needs an account,
		// usage access and a network; failing those, the user is asked to set a
		// question.
		if (!TextUtils.isEmpty(appPrefs.getUnlockQuestion())) {
			// Shows the question form in place of the widget; security_cancel_button or
			// security_ok_button brings the menu button back.
			childCellView.setVisibility(View.INVISIBLE);
			securityLayout.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			if (AccountHelper.getAccount(context) != null && ForegroundAppUtils.hasUsagePermission(context)) {
				if (NetworkUtils.isNetworkAvailable(context)) {
					Intent intent = new Intent("com.norvaria.headlines.action.GOOGLE");
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);
					menuButton.setVisibility(View.INVISIBLE);
				} else {
					LockScreenManager.getInstance(context).showMessageResource(R.string.network_unavailable);
				}
			} else {
				LockScreenManager.getInstance(context).showMessageResource(R.string.toast_text_setquestion);
			}
		}
	}

	private void checkSecurityAnswer() {
		String answer = securityEntry.getText().toString();

		if (!TextUtils.isEmpty(answer)) {
			// The typed text must match the stored value exactly, case included, so "Paris" does
			// not match "paris"; success follows the same broadcast-then-launch path as
			// checkPassword.
			if (appPrefs.getUnlockQuestion().equals(answer)) {
				sendUnlockBroadcast();
				launchNextActivity();
			} else {
				securityNotice.setText(R.string.answer_wrong);
			}
		}
	}
}
