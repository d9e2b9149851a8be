/*
 * Passcode screen built on LockLayout: after inflation it looks up its inner layout and prompt
 * text, and its setters change those views only once they exist. Callers set the target package
 * name and whether the forgot-password mode is on. unlock() then either broadcasts an unlock
 * action or hands the package to ApplockService and closes the hosting Activity. Its field
 * initializers run after the LockLayout constructor, so the inherited context and preference
 * stores are ready for them.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.utils.ConfigStore;

public class PasscodeLockView extends LockLayout implements View.OnClickListener {

    public interface OnPasswordErrorListener {
        void onPasswordError(boolean autoStartDiy);
    }
    public OnPasswordErrorListener passwordErrorListener;

    private View lockLayout;
    TextView enterPasscodeView;
    boolean timePasscode = true;
    boolean addingDigits;
    int failureCount;
    private String msgPkgname = "";
    Handler handler = new Handler();
    boolean showForgetPassword;
    /**
     * Safe to build here, because super(...) has already set context.
     */
    ConfigStore passwordHelper = new ConfigStore(context);
    /**
     * Defaults to 4 digits when the preference is unset.
     */
    int passwordDigit = basePrefs.getInt("UNLOCK_PASSWORD_DIGIT", 4);
    boolean autoStartDiy;

    public PasscodeLockView(Context context) {
        this(context, null);
    }

    public PasscodeLockView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PasscodeLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This replaces the field's initial true with the saved value: nonzero is on, and unset is off.
        timePasscode = basePrefs.getLong("TIME_PASSCODE", 0L) != 0L;
        // Off unless the preference has been saved as true.
        autoStartDiy = appPrefs.getBoolean("AUTO_START_DIY", false);
    }

    public void setOnPasswordErrorListener(OnPasswordErrorListener l) {
        passwordErrorListener = l;
    }

    /**
     * Child lookups must wait until inflation ends; before then both view fields are null, which
     * the setters check for.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setMsgPkgname(String msgPkgname) {
        this.msgPkgname = msgPkgname;
    }

    /**
     * In forgot-password mode it broadcasts the unlock action with the package name. Otherwise it
     * acts only if hosted in an Activity: it starts ApplockService to verify the package, then
     * finishes that Activity. With any other context nothing happens.
     */
    void unlock() {
        if(showForgetPassword){
            Intent intent = new Intent("com.norvaria.headlines.action.UNLOCK");
            intent.putExtra("EXTRA_PKGNAME",msgPkgname);
            context.sendBroadcast(intent);
        } else{
            if(context instanceof Activity){
                Intent intent = new Intent(context, ApplockService.class);
                intent.putExtra("APPLOCK_VERIFY_PACKAGE", msgPkgname);
                context.startService(intent);
                ((Activity) context).finish();
            }
        }
    }

    void bindViews() {
        lockLayout = findViewById(R.id.lock_layout);
        enterPasscodeView = findViewById(R.id.enter_passcode);
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Forwards padding to the inner lock_layout instead of to this view, and does not call super,
     * so this view's own padding never changes. Calls made before inflation ends are dropped.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (lockLayout != null) {
            lockLayout.setPadding(left, top, right, bottom);
        }
    }

    public void setEnterViewVisibility(int visibility) {
        if (enterPasscodeView != null) {
            enterPasscodeView.setVisibility(visibility);
        }
    }

    public void setViewVisibility(int visibility) {
        if (lockLayout != null) {
            lockLayout.setVisibility(visibility);
        }
    }

    public void setShowForgetPassword(boolean showForgetPassword) {
        this.showForgetPassword = showForgetPassword;
    }

    /**
     * Resets the lock screen through LockScreenManager.
     */
    protected void resetPassword() {
        LockScreenManager lockScreenManager = LockScreenManager.getInstance(getContext());
        lockScreenManager.resetLockScreen();
    }
}
