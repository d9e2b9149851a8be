/*
 * Builds and drives a notification overlay panel: a vertical top bar stacking a date bar, a row of
 * system toggle icons, an optional brightness slider, app shortcuts and a swipeable notification
 * list, with a placeholder shown when the list is empty. onFinishInflate builds the child bars, so
 * it must run before onAttachedToWindow, which wires the toolbar and registers a broadcast
 * receiver and two settings observers; onDetachedFromWindow unregisters them. The receiver and
 * observers keep the toggle icons and brightness slider in step with system state. Toolbar taps go
 * through SystemToggles and report the outcome with a short fading toast drawn inside this layout,
 * while long taps and shortcut taps leave through the lock screen's unlock path.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.SystemToggles;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.ztui.AppShortcutAdapter;
import com.norvaria.headlines.ztui.RecyclingImageView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Acts as its own listener for clicks, long clicks, shortcut taps, list clears and slider changes,
 * so every callback below lands on the shared fields of this one view.
 */
public class NotificationLayout extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener, AppShortcutAdapter.AppShortcutListener, NotifyListAdapter.ClearListener, DiscreteSeekBar.OnProgressChangeListener {
    private static final String TAG = NotificationLayout.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private SystemToggles systemToggles;

    /**
     * Created on the thread that builds the view; it delivers observer callbacks and runs the
     * delayed recount in onClear.
     */
    private Handler handler = new Handler();
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; onProgressChanged ignores
     * every change outside that window.
     */
    private boolean tracking = false;
    /**
     * Set by any change applied during a drag, so onStopTrackingTouch saves only when the user
     * actually moved the slider.
     */
    private boolean brightnessChanged = false;
    /**
     * Maintained by the toast animator's listener: true from start to end of the fade sequence.
     */
    private boolean toastShowing = false;
    /**
     * Inflated on the first toast and reused afterwards; it is added to and removed from this
     * layout for each showing.
     */
    private FrameLayout toastView;
    private AnimatorSet toastAnimator;

    /**
     * Children end up ordered as date bar (0), toolbar (1), app bar (2) and notification bar (3);
     * the brightness bar, when shown, is inserted at index 2 and pushes the last two down.
     */
    private LinearLayout topBar;
    private LinearLayout timeBar;
    private TextView timeText;
    private LinearLayout toolBar;
    private LinearLayout appBar;
    private TextView appUsedText;
    private RecyclerView appRecycler;
    private AppShortcutAdapter appAdapter;
    private LinearLayout notifyBar;
    private RecyclerView notifyRecycler;
    private NotifyListAdapter notifyAdapter;
    private ItemTouchCallback itemTouchCallback;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Placeholder whose visibility follows the notification count: visible at zero, gone
     * otherwise.
     */
    private View noInfoView;

    // toolbar view
    private RecyclingImageView wifiIcon;
    private RecyclingImageView mobileDataIcon;
    private RecyclingImageView airplaneIcon;
    private RecyclingImageView bluetoothIcon;
    private RecyclingImageView ringerIcon;
    private RecyclingImageView lightIcon;

    /**
     * Only a child of topBar while lightVisible is true; it is inflated once and reattached on
     * demand.
     */
    private LinearLayout lightBar;
    private DiscreteSeekBar lightSeekBar;

    private BrightnessObserver brightnessObserver;
    private ConnectivityReceiver connectivityReceiver;
    private MobileDataObserver mobileDataObserver;

    /**
     * Static, so the rapid-click window is shared by every instance of this layout, not kept per
     * view.
     */
    private static long lastClickTime;

    /**
     * Brightness (0..255) last sent to preview or committed at the end of a drag; the next preview
     * is measured against it.
     */
    int lastBrightness;
    /**
     * Brightness on the 0..255 scale derived from the latest tracked slider progress.
     */
    int brightness;

    private boolean lightVisible;

    public NotificationLayout(Context context) {
        this(context, null);
    }

    public NotificationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors funnel here; the toggles singleton and inflater are ready before
     * onFinishInflate needs them.
     */
    public NotificationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        this.systemToggles = SystemToggles.getInstance(context);
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children declared in XML only exist from this point, so the findViewById calls in
        // initViews depend on running here and not in the constructor.
        initViews();
    }

    private void initViews() {

        noInfoView = findViewById(R.id.rl_no_info);
        ((TextView)findViewById(R.id.tv_no_info)).setText(R.string.no_notification);

        ViewUtils.setTextDrawableTop(context, ((TextView)findViewById(R.id.tv_no_info)),
                R.drawable.no_notify);

        topBar = findViewById(R.id.ll_bar);

        // Animates bars being added to or removed from topBar, mainly the brightness bar toggled
        // from the toolbar: 250 ms, no start delays, decelerating on all four change types.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(250);
                transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

                transition.setInterpolator(LayoutTransition.CHANGE_APPEARING, new DecelerateInterpolator(1.5f));
                transition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, new DecelerateInterpolator(1.5f));
                transition.setInterpolator(LayoutTransition.APPEARING, new DecelerateInterpolator(1.5f));
                transition.setInterpolator(LayoutTransition.DISAPPEARING, new DecelerateInterpolator(1.5f));

        topBar.setLayoutTransition(transition);

        // Inflated against topBar so LinearLayout params are produced, but not attached; each bar
        // is added explicitly at a fixed index to keep the order described on topBar.
        timeBar = (LinearLayout) inflater.inflate(R.layout.layout_timebar, topBar, false);
        timeText = timeBar.findViewById(R.id.tv_time);
        timeText.setText(LockerUtils.getFormattedDate(context));

        // The close icon shares onClick with the toolbar and therefore also passes through the
        // rapid-click guard.
        timeBar.findViewById(R.id.img_close).setOnClickListener(this);

        topBar.addView(timeBar, 0);

        toolBar = (LinearLayout) inflater.inflate(R.layout.layout_toolbar, topBar, false);
        wifiIcon = toolBar.findViewById(R.id.tool_wifi);
        mobileDataIcon = toolBar.findViewById(R.id.tool_mobiledata);
        airplaneIcon = toolBar.findViewById(R.id.tool_airplane);
        bluetoothIcon = toolBar.findViewById(R.id.tool_bluetooth);
        ringerIcon = toolBar.findViewById(R.id.tool_ringer_mode);
        lightIcon = toolBar.findViewById(R.id.tool_light);

        topBar.addView(toolBar, 1);

        lightBar = (LinearLayout) inflater.inflate(R.layout.layout_seekbar, topBar, false);
        lightSeekBar = lightBar.findViewById(R.id.seekbar_light);

        appBar = (LinearLayout) inflater.inflate(R.layout.layout_appbar, topBar, false);
        appRecycler = appBar.findViewById(R.id.recycler_app_commonly);
        appUsedText = appBar.findViewById(R.id.common_used_tv);

        // Shortcuts are set up only when the lock screen manager holds at least one app item;
        // otherwise the header and list are hidden, but appBar is still added so the index order
        // stays intact.
        if(LockScreenManager.appItems != null && LockScreenManager.appItems.size() > 0) {
            appAdapter = new AppShortcutAdapter(context);
            appAdapter.setItems(LockScreenManager.appItems);

            LinearLayoutManager appLinearLayoutManager = new LinearLayoutManager(context);
            appLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            appRecycler.setLayoutManager(appLinearLayoutManager);
            appRecycler.setAdapter(appAdapter);

            appAdapter.setAppShortcutListener(this);
        } else {
            appUsedText.setVisibility(View.GONE);
            appRecycler.setVisibility(View.GONE);
        }

        topBar.addView(appBar, 2);

        notifyBar = (LinearLayout) inflater.inflate(R.layout.layout_notifybar, topBar, false);
        notifyRecycler = notifyBar.findViewById(R.id.recycler_notify);
        // Declares that adapter changes do not alter the RecyclerView's own size, letting it skip
        // relayout of itself on inserts and removals.
        notifyRecycler.setHasFixedSize(true);
        LinearLayoutManager notifyLinearLayoutManager = new LinearLayoutManager(context);
        notifyLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        notifyRecycler.setLayoutManager(notifyLinearLayoutManager);
        // Draws a colour divider between rows, with its height taken from the divider_height
        // dimension.
        DividerDecoration notifyDividerDecoration = new DividerDecoration(context,
                LinearLayout.VERTICAL, getResources().getDrawable(R.color.divider), false);

        notifyDividerDecoration.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        notifyRecycler.addItemDecoration(notifyDividerDecoration);
        NotifyItemAnimator itemAnimator = new NotifyItemAnimator();
        notifyRecycler.setItemAnimator(itemAnimator);

        notifyAdapter = new NotifyListAdapter(context, this);
        itemTouchCallback = new ItemTouchCallback(notifyAdapter,
                R.drawable.transparent, R.drawable.transparent);
        // Attaches touch gesture handling for rows; the callback operates on notifyAdapter, so
        // gestures act on the same data the list shows.
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(notifyRecycler);
        // Counted from the shared notifications collection instead of the adapter, because the
        // adapter is still empty at this point.
        setShowNoneView(NotificationOverlay.notifications.size());
        notifyRecycler.setAdapter(notifyAdapter);
        notifyAdapter.addItems(NotificationOverlay.notifications);

        topBar.addView(notifyBar, 3);

    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Runs on every attach so icons and slider reflect any system changes made while the view
        // was detached.
        setupToolbar();
        // Receiver and observers are created once and reused; their register methods check a flag,
        // so repeated attaches never register twice.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
        }
        connectivityReceiver.register(context);

        if (mobileDataObserver == null) {
            mobileDataObserver = new MobileDataObserver(handler);
        }
        mobileDataObserver.register(context);

        if (brightnessObserver == null) {
            brightnessObserver = new BrightnessObserver(handler);
        }
        brightnessObserver.register(context);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Each unregister is a no-op unless the matching register succeeded, so detaching without
        // a prior attach is harmless.
        if (connectivityReceiver != null) {
            connectivityReceiver.unregister(context);
        }

        if (mobileDataObserver != null) {
            mobileDataObserver.unregister(context);
        }

        if (brightnessObserver != null) {
            brightnessObserver.unregister(context);
        }
    }

    /**
     * Items whose title and text are both empty are not inserted, yet the placeholder is still
     * recomputed from the adapter count; any exception is swallowed so the caller is unaffected.
     */
    public void addNotification(HeadlineItem item) {
        try {
            if (!(TextUtils.isEmpty(item.getTitle())
                    && TextUtils.isEmpty(item.getText()))) {
                notifyAdapter.insertItem(item);
                // Brings the list back to its first row after the insert.
                notifyRecycler.scrollToPosition(0);
            }

            if (notifyAdapter.getItemCount() > 0) {
                noInfoView.setVisibility(View.GONE);
            } else {
                noInfoView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes every entry for the package only when the name is non-empty and the caller marks it
     * clearable; non-clearable removals leave the list and placeholder untouched.
     */
    public void removeNotification(String pkgName, boolean isClearable) {
        try {
            if (!TextUtils.isEmpty(pkgName) && isClearable) {
                if(null != notifyAdapter) {
                    notifyAdapter.removePackage(pkgName);
                    setShowNoneView(notifyAdapter.getItemCount());
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClear() {
        Logger.debug(TAG, "======onClear======>>>");
        // The count is read 700 ms later on the view's handler rather than at once, so the
        // placeholder reflects the adapter as it stands after that delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setShowNoneView(notifyAdapter.getItemCount());
            }
        }, 700);
    }

    /**
     * Any count of zero or below shows the placeholder; for example a count of 3 hides it and 0
     * shows it.
     */
    public void setShowNoneView(int count) {
        if (count > 0) {
            noInfoView.setVisibility(View.GONE);
        } else {
            noInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons are refreshed before listeners are attached; the brightness icon gets no press
     * animation and no long-click handler, unlike the five toggles.
     */
    private void setupToolbar() {

        refreshWifiIcon();
        refreshBluetoothIcon();
        refreshRingerIcon();
        refreshMobileDataIcon();
        refreshAirplaneIcon();

        refreshBrightness();

        setClickState(wifiIcon);
        setClickState(bluetoothIcon);
        setClickState(ringerIcon);
        setClickState(mobileDataIcon);
        setClickState(airplaneIcon);

        wifiIcon.setOnClickListener(this);
        bluetoothIcon.setOnClickListener(this);
        ringerIcon.setOnClickListener(this);
        mobileDataIcon.setOnClickListener(this);
        airplaneIcon.setOnClickListener(this);
        lightIcon.setOnClickListener(this);

        wifiIcon.setOnLongClickListener(this);
        bluetoothIcon.setOnLongClickListener(this);
        ringerIcon.setOnLongClickListener(this);
        mobileDataIcon.setOnLongClickListener(this);
        airplaneIcon.setOnLongClickListener(this);

        lightSeekBar.setOnProgressChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Applies to every id handled below, the close icon included: a tap inside the 800 ms
        // window is dropped entirely.
        if(isRapidClick())
            return;

        int result;
        switch (view.getId()) {
            // Hides the overlay and passes the current unread count to the lock screen badge.
            case R.id.img_close:
                NotificationOverlay.getInstance(context).hide();
                LockScreenManager.getInstance(context).setWallpaperIndex(NotificationOverlay.unreadCount);
                break;
            case R.id.tool_wifi:

                // toggleWifi reports through its return value: 0 shows the closed toast, 1 the
                // opened toast, -2 hands off through launchSettings, and any other value does
                // nothing.
                result = systemToggles.toggleWifi();
                if (result == 0) {
                    showToast(R.string.tip_tool_wifi_close);
                } else if (result == 1) {
                    showToast(R.string.tip_tool_wifi_open);
                } else {
                    if (result == -2) {
                        launchSettings("PACKAGE_TOOL_WARNING");
                    }
                }
                break;
            case R.id.tool_bluetooth:
                result = systemToggles.toggleBluetooth();
                if (result == 0) {
                    showToast(R.string.tip_tool_bluetooth_close);
                } else if (result == 1) {
                    showToast(R.string.tip_tool_bluetooth_open);
                } else {
                    if (result == -2) {
                        launchSettings("PACKAGE_TOOL_WARNING");
                    }
                }
                break;
            case R.id.tool_ringer_mode:
                // The result is matched against the AudioManager ringer constants to pick the
                // toast; any other value shows nothing.
                result = systemToggles.toggleRingerMode();
                switch (result) {
                    case AudioManager.RINGER_MODE_SILENT:
                        showToast(R.string.tip_tool_ringer_mode_silent);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        showToast(R.string.tip_tool_ringer_mode_vibrate);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        showToast(R.string.tip_tool_ringer_mode_ring);
                        break;
                }
                break;
            case R.id.tool_mobiledata:
                // Unlike Wi-Fi and Bluetooth, -2 here shows the no-SIM toast and -1 opens the data
                // roaming settings screen.
                result = systemToggles.toggleMobileData();
                if (result == -2) {
                    showToast(R.string.not_install_sim_card);
                }
                else if (result == -1) {
                    launchSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
                } else if (result == 0) {
                    showToast(R.string.tip_tool_mobile_data_close);
                } else if (result == 1) {
                    showToast(R.string.tip_tool_mobile_data_open);
                }
                break;
            case R.id.tool_airplane:
                // A -1 result sends the user to airplane mode settings instead of showing a toast.
                result = systemToggles.toggleAirplaneMode();
                if (result == -1) {
                    launchSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                } else if (result == 0) {
                    showToast(R.string.tip_tool_airplane_close);
                } else if (result == 1) {
                    showToast(R.string.tip_tool_airplane_open);
                }
                break;
            case R.id.tool_light:
                // Inserting at index 2 places the slider between the toolbar and the app bar; the
                // layout transition on topBar animates both directions.
                if (lightVisible) {
                    lightVisible = false;
                    topBar.removeView(lightBar);
                } else {
                    lightVisible = true;
                    topBar.addView(lightBar, 2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the matching onClick does not also fire; the
        // brightness icon has no long-click listener and never reaches here.
        switch (view.getId()) {
            case R.id.tool_wifi:
                launchSettings(Settings.ACTION_WIFI_SETTINGS);
                break;
            case R.id.tool_bluetooth:
                launchSettings(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case R.id.tool_ringer_mode:
                launchSettings(Settings.ACTION_SOUND_SETTINGS);
                break;
            case R.id.tool_mobiledata:
                launchSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
                break;
            case R.id.tool_airplane:
                launchSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Targets passed in include Settings action strings, a literal string and a shortcut's package
     * name; each goes to tryUnlock before the overlay is hidden.
     */
    private void launchSettings(String target) {
        LockScreenManager.getInstance(context).tryUnlock(target);
        NotificationOverlay.getInstance(context).hide();
    }

    /**
     * Progress changes act only while tracking is set, whatever fromUser says, so
     * progress set outside a drag never changes brightness.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        if (tracking) {
            // progress 0..100 to brightness 0..255
            brightness = ((int) ((float) value / 100 * 255));
            brightnessChanged = true;

            // Previews only after a move of more than 10 brightness steps: from 100, a value of
            // 107 is skipped while 112 previews and becomes the new reference. The preview
            // receives the raw 0..100 progress, not the 0..255 brightness.
            if (Math.abs(brightness - lastBrightness) > 10) {
                lastBrightness = brightness;
                systemToggles.previewBrightness(value);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        // Clearing tracking first means later programmatic progress updates are ignored;
        // lastBrightness is synced so the next drag measures from the final value.
        tracking = false;
        lastBrightness = brightness;
        if (brightnessChanged) {
            brightnessChanged = false;
            systemToggles.saveBrightness(brightness);
        }
    }

    @Override
    public void onAppClick(int position) {
        try{
            // An out-of-range position or missing item throws inside the try and the tap is
            // ignored.
            launchSettings(appAdapter.getItem(position).packageName);
        } catch (Exception e) {}
    }

    /**
     * Scales the icon to 80% on press and back to full size on release or cancel, over 200 ms
     * each; returning false lets the click and long-click listeners still receive the touch.
     */
    private void setClickState(final View target) {
        target.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        ObjectAnimator pressScaleX = ObjectAnimator.ofFloat(
                                target, "scaleX", 1f, 0.8f);
                        pressScaleX.setDuration(200);

                        ObjectAnimator pressScaleY = ObjectAnimator.ofFloat(
                                target, "scaleY", 1f, 0.8f);
                        pressScaleY.setDuration(200);

                        AnimatorSet pressSet = new AnimatorSet();

                        pressSet.playTogether(pressScaleX, pressScaleY);
                        pressSet.start();

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ObjectAnimator releaseScaleX =
                                ObjectAnimator.ofFloat(target, "scaleX", 0.8f, 1f);
                        releaseScaleX.setDuration(200);

                        ObjectAnimator releaseScaleY =
                                ObjectAnimator.ofFloat(target, "scaleY", 0.8f, 1f);
                        releaseScaleY.setDuration(200);

                        AnimatorSet releaseSet = new AnimatorSet();
                        releaseSet.playTogether(releaseScaleX, releaseScaleY);
                        releaseSet.start();

                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void refreshWifiIcon() {
        if (systemToggles.isWifiEnabled()) {
            wifiIcon.setImageResource(R.drawable.tool_wifi_open);
        } else {
            wifiIcon.setImageResource(R.drawable.tool_wifi_close);
        }
    }

    private void refreshBluetoothIcon() {
        if (systemToggles.isBluetoothEnabled()) {
            bluetoothIcon.setImageResource(R.drawable.tool_bluetooth_open);
        } else {
            bluetoothIcon.setImageResource(R.drawable.tool_bluetooth_close);
        }
    }

    private void refreshRingerIcon() {
        // Values other than the three AudioManager ringer modes leave the icon as it was.
        int state = systemToggles.getRingerMode();
        switch (state) {
            case AudioManager.RINGER_MODE_SILENT:
                ringerIcon.setImageResource(R.drawable.tool_profiles_silent);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ringerIcon.setImageResource(R.drawable.tool_profiles_vibrate);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                ringerIcon.setImageResource(R.drawable.tool_profiles_ring);
                break;
            default:
                break;
        }
    }

    private void refreshMobileDataIcon() {
        if (systemToggles.isMobileDataEnabled()) {
            mobileDataIcon.setImageResource(R.drawable.tool_mobiledata_open);
        } else {
            mobileDataIcon.setImageResource(R.drawable.tool_connect_close);
        }
    }

    private void refreshAirplaneIcon() {
        if (systemToggles.isAirplaneModeOn()) {
            airplaneIcon.setImageResource(R.drawable.tool_airplane_open);
        } else {
            airplaneIcon.setImageResource(R.drawable.tool_airplane_close);
        }
    }

    private void refreshBrightness() {
        // Converts the 0..255 setting to 0..100 progress, e.g. 128 / 255 * 100 = 50.19, truncated
        // to 50; since tracking is false here, the resulting onProgressChanged call does not feed
        // back into brightness.
        int brightVal = systemToggles.getBrightness();

        int progress = (int) ((float) brightVal / 255 * 100);
        lightSeekBar.setProgress(progress);
    }

    /**
     * 检测是否短时间内连续恶意点击,正常点击
     * @return true恶意点击,false正常点击
     */
    private boolean isRapidClick() {
        boolean isRapidClick;
        long currentTime = System.currentTimeMillis();
        // lastClickTime only moves on an accepted click, so the window is measured from the last
        // accepted click: clicks at 1000, 1500 and 1900 ms accept the first, drop the second (500)
        // and accept the third (900).
        long timespan = (currentTime - lastClickTime);
        // A zero or negative span, such as a second click in the same millisecond or a clock set
        // back, counts as a normal click.
        if (0 < timespan && timespan < 800) {
            isRapidClick = true;
        } else {
            lastClickTime = currentTime;
            isRapidClick = false;
        }
        return isRapidClick;
    }

    /**
     * Tracks its own registration because unregisterReceiver throws when the receiver is not
     * registered; the flag makes register and unregister safe to repeat.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        private boolean registered;

        public ConnectivityReceiver() {

            registered = false;
        }

        public void unregister(Context context) {

            if (registered && context != null) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        public void register(Context context) {

            if (!registered && context != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
                // Data-state action given as a literal string rather than a platform constant; it
                // drives the mobile data icon below.
                intentFilter.addAction("android.intent.action.ANY_DATA_STATE");
                intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                context.registerReceiver(this, intentFilter);
                registered = true;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            // Each action refreshes only its own icon, except airplane mode, which also refreshes
            // the mobile data and Wi-Fi icons it affects.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                refreshWifiIcon();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    || action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                refreshBluetoothIcon();
            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                refreshRingerIcon();
            } else if (action.equals("android.intent.action.ANY_DATA_STATE")) {
                refreshMobileDataIcon();
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                refreshAirplaneIcon();
                refreshMobileDataIcon();
                refreshWifiIcon();
            }
        }
    }

    /**
     * Watches the secure mobile_data setting; callbacks arrive through the handler passed in, here
     * the view's own handler.
     */
    class MobileDataObserver extends ContentObserver {

        private boolean registered;

        public MobileDataObserver(Handler handler) {

            super(handler);
            registered = false;
        }

        public void register(Context context) {

            if (!registered && context != null) {
                context.getContentResolver().registerContentObserver(
                        Settings.Secure.getUriFor("mobile_data"), false, this);
                registered = true;
            }
        }

        public void unregister(Context context) {

            if (registered && context != null) {
                context.getContentResolver().unregisterContentObserver(this);
                registered = false;
            }
        }

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);
            refreshMobileDataIcon();
        }
    }

    /**
     * Observes both the brightness level and the brightness mode settings, and re-reads the level
     * when either changes.
     */
    class BrightnessObserver extends ContentObserver {
        private boolean registered = false;

        public BrightnessObserver(Handler handler) {

            super(handler);
        }

        public void register(Context context) {

            if (!registered && context != null) {
                context.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, this);
                context.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, this);
                registered = true;
            }
        }

        public void unregister(Context context) {

            if (registered && context != null) {
                // A single unregisterContentObserver call drops both URI registrations made in
                // register.
                context.getContentResolver().unregisterContentObserver(this);
                registered = false;
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshBrightness();
        }
    }

    /**
     * Each call restarts a 1.4 s sequence: 300 ms fade in, 800 ms hold, 300 ms fade out. The view
     * is attached when the set starts and removed when it ends; exceptions are swallowed.
     */
    public synchronized void showToast(int messageId) {
        try {
            if (toastView == null) {
                toastView = (FrameLayout) LayoutInflater.from(context).inflate(
                        R.layout.layout_lockscreen_toast, null);
            }
            if (toastShowing && toastAnimator != null) {
                // Cancelling a running set also triggers its onAnimationEnd, which removes the
                // view and clears toastShowing before the new set re-adds it.
                toastAnimator.cancel();
                toastAnimator = null;
            }
            TextView textView = toastView.findViewById(R.id.toast);
            textView.setText(messageId);

            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(textView, "alpha", 0, 1);
            fadeInAnim.setDuration(300);

            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(textView, "alpha", 1, 0);
            fadeOutAnim.setDuration(300);
            fadeOutAnim.setStartDelay(800);

            toastAnimator = new AnimatorSet();
            toastAnimator.playSequentially(fadeInAnim, fadeOutAnim);
            toastAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastShowing = true;
                    if (toastView != null) {
                        // Added last, so the toast draws above every other child of this
                        // FrameLayout.
                        addView(toastView);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    toastShowing = false;
                    if (toastView != null) {
                        removeView(toastView);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            toastAnimator.start();
        } catch (Exception ex) {
        }
    }
}
