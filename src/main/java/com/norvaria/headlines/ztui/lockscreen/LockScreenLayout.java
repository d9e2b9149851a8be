/*
 * Builds the lock screen's main page on top of LockLayout. After inflation it wires up either a
 * search header or a pull-down curtain, plus the plugins, shortcuts, a small music bar and a
 * reversed RecyclerView of notification messages, and sends all their clicks through one onClick
 * switch. Outside callers push state in (messages, battery, unread count, music info, hot words),
 * and the layout updates its views, the background blur and the music panel. It calls the
 * subclass's updateLayout when a change leaves exactly one message or none. applyTranslation
 * slides and fades the parts together, and a handler delays curtain collapse and keyboard hiding
 * by one second after the window has shrunk.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvivia.android.weatherviewlibrary.data.WeatherCityHelper;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.hotword.HotWord;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.ztui.CircleImageView;
import com.norvaria.headlines.ztui.CurtainView;
import com.norvaria.headlines.ztui.LockPluginBatteryView;
import com.norvaria.headlines.ztui.LockPluginCalendarView;
import com.norvaria.headlines.ztui.NoteImageview;
import com.norvaria.headlines.ztui.ProgressView;
import com.norvaria.headlines.ztui.WeakHandler;

import java.util.Random;

/**
 * Abstract base for lock screen pages; a subclass supplies updateLayout. The class handles its own
 * view clicks, hot-word load results and curtain open or close events.
 */
public abstract class LockScreenLayout extends LockLayout implements
        View.OnClickListener,
        HotWordManager.ResultListener, CurtainView.CurtainScrollListener {

    /**
     * Runs the delayed keyboard-dismiss, curtain-collapse and curtain-expand steps; it is built
     * with this layout as owner and casts that owner back when a message arrives.
     */
    private LockScreenHandler handler = new LockScreenHandler(this);
    // delay applied before collapsing the curtain while the keyboard is shown
    private int delayMillis = 0;
    private RelativeLayout searchIconLayout;
    private FrameLayout searchLayout;
    private RelativeLayout expandLayout;
    private CircleImageView searchImage;
    private View expandImage;
    private TextView searchText;
    /**
     * Text handed to the search screen. It starts empty, is set to the app name in initViews, and
     * is later replaced by a randomly picked hot word title.
     */
    private String searchTitle = "";
    private ProgressView slideUnlockView;
    /**
     * Java runs this field initializer after the LockLayout constructor returns, so basePrefs must
     * already be set by then; a missing key means the curtain shows its search part.
     */
    private boolean searchVisible = basePrefs.getBoolean("search_show", true);
    /**
     * Set while the expand animation runs; it blocks a second start and keeps applyTranslation
     * from resetting the search icons mid-animation.
     */
    private boolean searchAnimating;

    private RelativeLayout maskLayout;
    private CurtainView curtainView;

    private LinearLayout pluginLayout;
    private View messageTopDivider;
    private View messageBottomDivider;
    private MessageWorkSpaceView messageWorkSpace;
    private MessageAdapter messageAdapter;
    /**
     * True when the last size change made the view shorter, as when a soft keyboard pushes the
     * window up; it selects the one-second delay and the window-closed broadcast.
     */
    private boolean windowShrunk;
    private ItemTouchCallback itemTouchCallback;
    private ItemTouchHelper messageItemTouchHelper;

    private View rightScreenNoticeView;

    /**
     * Pixel height of the visible message rows, capped at the list's own height; see
     * getCurPageHeight.
     */
    private int messageHeight;

    private View cameraShortcut;
    private View toolsShortcutLayout;
    private View toolsShortcut;

    private NoteImageview noteView;

    private LockPluginCalendarView calendarView;
    private LockPluginBatteryView batteryView;

    private HotWordManager searchController;

    /**
     * Distance in pixels the search icons sit above their layout position while hidden;
     * moveSearchIcon subtracts it from its offset.
     */
    private int searchHideHeight;

    private int searchExpandSize;


    /**
     * True while the full music panel is shown; it keeps the background blurred and makes the
     * panel minimize or restore as messages come and go.
     */
    private boolean musicExpanded;


    /**
     * Records whether blur has been requested from LockScreenManager, so the request is only sent
     * when this flag flips.
     */
    private boolean backgroundBlurred;

    private LinearLayout musicSmallLayout;

    private TextView musicTitleSmall;

    private ImageButton musicPrevSmall;

    private ImageButton musicPlaySmall;

    private ImageButton musicNextSmall;

    private MusicLayout musicLayout;

    private int unlockMode;

    public LockScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchHideHeight = getResources().
                getDimensionPixelSize(R.dimen.solo_search_scene_height_hide);
        // Forty density-independent pixels turned into pixels; at density 2.0 this gives 80, used
        // later as the expand image's minimum width and height.
        searchExpandSize = (int) (40 * screenInfo.density);
        // Read once at construction, so a later change to the stored mode is not seen by this
        // instance.
        unlockMode = prefDao.getInt("UNLOCK_MODE");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up only here, because findViewById finds children only after inflation
        // has added them.
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the icon animation and asks the adapter to clear its bitmaps before the view
        // leaves the window.
        if (searchImage != null) {
            searchImage.stopAnimation();
        }
        if (messageAdapter != null) {
            messageAdapter.clearBitmaps();
        }
        super.onDetachedFromWindow();
    }

    private void initViews() {
        // The listener is registered before load is called, so no load result can arrive ahead of
        // it.
        searchController = new HotWordManager();
        searchController.setResultListener(this);
        searchController.load(context);
        searchTitle = context.getString(R.string.app_name);
        // searchMode picks one of two headers: a search bar with an icon pair, or a curtain with a
        // dimming mask. Only the chosen header's views are looked up, so the other header's fields
        // stay null, and methods such as hideCurtain and moveSearchIcon check for null first.
        if (searchMode) {
            searchImage = findViewById(R.id.img_search);
            expandImage = findViewById(R.id.img_expand);

            expandImage.setMinimumWidth(searchExpandSize);
            expandImage.setMinimumHeight(searchExpandSize);

            // Both icons start lifted by the hide height, so moveSearchIcon can bring them down
            // from there.
            ViewCompat.setTranslationY(searchImage, -searchHideHeight);
            ViewCompat.setTranslationY(expandImage, -searchHideHeight);

            searchIconLayout = findViewById(R.id.rl_search_icon);
            expandLayout = findViewById(R.id.rl_expand);
            searchLayout = findViewById(R.id.fl_search);
            searchText = findViewById(R.id.tv_search);
            searchText.setText(R.string.app_name);
            searchLayout.setOnClickListener(this);
            searchIconLayout.setVisibility(View.VISIBLE);
            expandLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            curtainView = findViewById(R.id.cur_layout);
            curtainView.setShowSearch(searchVisible);
            curtainView.setOnScroller(this);
            // The curtain starts invisible, and its open or close changes come back through
            // onCurtainStateChanged.
            curtainView.setVisibility(View.INVISIBLE);

            maskLayout = findViewById(R.id.rl_mask);
            maskLayout.setOnClickListener(this);
            // Any touch on the mask, whether down, move or up, starts a dismiss; returning false
            // lets the mask's click listener still fire as well.
            maskLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissCurtain();
                    return false;
                }
            });
        }
        findViewById(R.id.view_fill).setOnClickListener(this);

        slideUnlockView = findViewById(R.id.slide_unlock_view);

        pluginLayout = findViewById(R.id.ll_plugin_locker);
        // Returning true consumes every touch on the plugin area, so touches there never reach the
        // views behind it.
        pluginLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        cameraShortcut = findViewById(R.id.shortcut_camera);
        cameraShortcut.setOnClickListener(this);

        toolsShortcutLayout = findViewById(R.id.fl_shortcut_tools);
        toolsShortcut = findViewById(R.id.shortcut_tools);
        toolsShortcutLayout.setOnClickListener(this);

        noteView = findViewById(R.id.img_note);
        noteView.setmNoteColor(getResources().getColor(R.color.faq_question));
        // Shows the unread count held now, without waiting for the next update call.
        updateNoteNumber(NotificationOverlay.unreadCount);
        // The notice shows only if it has not been dismissed (the pref defaults to true) and news
        // is both shown and switched on in the channel config; otherwise rightScreenNoticeView
        // stays null.
        if (appPrefs.getBoolean("SHOW_APP_NOTICE",true)
                && newsShow && channelConfigLoader.isNewsSwitchOn(true)){
            rightScreenNoticeView = findViewById(R.id.iv_right_screen_notice);
            rightScreenNoticeView.setVisibility(VISIBLE);
            rightScreenNoticeView.setOnClickListener(this);
        }

        // initMusic runs before initMessages and may already set backgroundBlurred, in which case
        // addMessage does not request blur again.
        initPlugins();
        initMusic();

        initMessages();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After each layout pass, messageHeight is recomputed whenever some visible child other
        // than the message list exists; the value depends only on the list, not on which child
        // triggered it.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                if (child instanceof MessageWorkSpaceView)
                    continue;
                messageHeight = getCurPageHeight();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On the first size change oldh is 0, so the flag starts false; it turns true only when
        // the height drops, for example from 1920 to 1200 as a keyboard opens.
        if (h < oldh) {
            windowShrunk = true;
        } else {
            windowShrunk = false;
        }
    }

    public int getMessageHeight() {
        return messageHeight;
    }

    private void initPlugins() {
        // The battery text color comes from the saved calendar color, falling back to the resource
        // color when none is stored.
        int defaultIconColor = basePrefs.getInt("PLUGIN_CALENDAR_COLOR", context.getResources().getColor(R.color.plugin_calendar_color));
        calendarView = findViewById(R.id.plugin_calendar);
        batteryView = findViewById(R.id.layout_battery);

        batteryView.setTextColor(defaultIconColor);

        // The battery view is only ever made visible here, never hidden, so its inflated
        // visibility applies when the feature is off.
        if (batteryEnabled) {
            batteryView.setVisibility(VISIBLE);
        }

        calendarView.setGravity(Gravity.CENTER);
//      设置天气插件为可点击状态
        RelativeLayout weatherContainer = findViewById(R.id.weather_container);
        weatherContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                // With no stored city, a connected device unlocks into city selection and an
                // offline one gets a message; with a city set, the weather overlay opens and the
                // tap is logged.
                if (WeatherCityHelper.getCity(context.getContentResolver()) == null) {
                    if(NetworkUtils.isNetworkAvailable(context)) {
                        LockScreenManager.getInstance(context).tryUnlock("com.norvaria.headlines.activity.plugin.WeatherCityActivity");
                    } else {
                        LockScreenManager.getInstance(context).showMessageResource(R.string.network_unavailable);
                    }
                } else {
                    LockScreenManager.getInstance(context).showWeatherOverlay(context);
                    statsManager.logEvent("点击天气图标进入天气详情的次数");
                }
            }

        });
    }

    private void initMessages() {
        messageTopDivider = findViewById(R.id.message_top_divider);
        messageBottomDivider = findViewById(R.id.message_bottom_divider);
        messageWorkSpace = findViewById(R.id.message_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Reverse layout puts adapter position 0 at the bottom and fills the list upward.
        layoutManager.setReverseLayout(true);
        messageWorkSpace.setLayoutManager(layoutManager);
        // A transparent drawable as divider leaves only the message_padding offset as spacing
        // between rows.
        DividerDecoration dividerDecoration = new DividerDecoration(context, LinearLayout.VERTICAL,
                getResources().getDrawable(R.color.transparent), true);
        dividerDecoration.setDividerPadding(getResources().getDimensionPixelOffset(R.dimen.message_padding));
        messageWorkSpace.addItemDecoration(dividerDecoration);

        messageWorkSpace.setItemAnimator(new DefaultItemAnimator());
        messageAdapter = new MessageAdapter(context);
        messageWorkSpace.setAdapter(messageAdapter);

        // ItemTouchHelper sends row swipes and drags on the list to this callback, which holds the
        // adapter and the two drawables.
        itemTouchCallback = new ItemTouchCallback(messageAdapter,
                R.drawable.message_item_open, R.drawable.message_item_close);
        messageItemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        messageItemTouchHelper.attachToRecyclerView(messageWorkSpace);

        messageWorkSpace.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only one branch runs per scroll event: at the top edge (cannot scroll up) the
                // top divider hides, else at the bottom edge the bottom one hides, else both show
                // once the list has actually moved, meaning dy is non-zero.
                if (!recyclerView.canScrollVertically(-1)) {
                    messageTopDivider.setVisibility(View.GONE);
                } else if (!recyclerView.canScrollVertically(1)) {
                    messageBottomDivider.setVisibility(View.GONE);
                } else if (dy != 0) {
                    messageTopDivider.setVisibility(View.VISIBLE);
                    messageBottomDivider.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initMusic() {
        musicSmallLayout = findViewById(R.id.ll_music_small);
        musicTitleSmall = findViewById(R.id.tv_music_title_small);
        musicPrevSmall = findViewById(R.id.btn_music_prev_small);
        musicPlaySmall = findViewById(R.id.btn_music_play_small);
        musicNextSmall = findViewById(R.id.btn_music_next_small);

        musicPrevSmall.setOnClickListener(this);
        musicPlaySmall.setOnClickListener(this);
        musicNextSmall.setOnClickListener(this);

        musicLayout = findViewById(R.id.ll_music);
        musicLayout.setCellLayout(this);
        // The sync comes first so isPlaying reflects current playback; if music already plays, the
        // full panel starts expanded and blur is requested at once.
        musicLayout.syncCellMusic();

        if (musicLayout.isPlaying()) {
            musicExpanded = true;
            backgroundBlurred = true;
            LockScreenManager.getInstance(context).setBackgroundBlur(true);
        }
    }

    public void setMusicVisibility(int visibility) {
        if (musicSmallLayout != null) {
            musicSmallLayout.setVisibility(visibility);
        }
    }

    public void setMusicPlayResource(int resource) {
        if (musicPlaySmall != null) {
            musicPlaySmall.setImageResource(resource);
        }
    }

    public void setMusicTitle(String title) {
        if (musicTitleSmall != null) {
            musicTitleSmall.setText(title);
        }
    }


    public void setMusicInfo(String title, String artist) {
        if (musicTitleSmall != null) {
            // When both values are empty a generic playing string is shown, otherwise
            // formatMusicTitle joins whatever is present; the full panel gets the raw title and
            // artist.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
                musicTitleSmall.setText(R.string.music_playing);
            } else {
                musicTitleSmall.setText(formatMusicTitle(title, artist));
            }
        }
        if (musicLayout != null) {
            musicLayout.setTitleText(title, artist);
        }
    }

    public void setMusicPlaying(boolean isPlaying) {
        if (musicPlaySmall != null) {
            if (isPlaying) {
                musicPlaySmall.setImageResource(R.drawable.music_pause_small);
            } else {
                musicPlaySmall.setImageResource(R.drawable.music_play_small);
            }
        }
        if (musicLayout != null) {
            musicLayout.setPlaying(isPlaying);
        }
    }

    @Override
    public void onClick(View v) {
        // One switch serves every view this class registered as a click source; ids without a case
        // do nothing.
        switch (v.getId()){
            case R.id.btn_music_prev_small:
                if (musicLayout != null) {
                    musicLayout.clickPrev();
                }
                break;
            case R.id.btn_music_play_small:
                if (musicLayout != null) {
                    musicLayout.clickPlay();
                }
                break;
            case R.id.btn_music_next_small:
                if (musicLayout != null) {
                    musicLayout.clickNext();
                }
                break;
            case R.id.fl_search:
                // Opens search with the current title, which may be a hot word picked by
                // refreshSearchTitle or onResult.
                LockScreenManager.getInstance(context).showSearch(searchTitle);
                statsManager.logEvent("点击锁屏顶部搜索框的次数");
                break;
            case R.id.fl_shortcut_tools:
                LockScreenManager.getInstance(context).refreshNotifications();
                statsManager.logEvent("点击进入通知中心的次数");
                break;
            case R.id.shortcut_camera:
                // 2 asks for the camera in front of the lock screen; the manager checks the password
                Intent camera = new Intent("com.norvaria.headlines.action.OPEN_CAMERA");
                camera.putExtra("com.norvaria.headlines.action.OPEN_CAMERA", 2);
                context.sendBroadcast(camera);
                break;
            case R.id.rl_mask:
                dismissCurtain();
                break;
            case R.id.iv_right_screen_notice:
                // Storing false keeps initViews from showing the notice again; the lock screen is
                // then resumed.
                appPrefs.putBoolean("SHOW_APP_NOTICE",false);
                LockScreenManager.getInstance(context).resumeLockScreen();
                break;
        }
    }

    //隐藏幕布
    public void hideCurtain() {
        // Dismisses only if the curtain is open, so a closed curtain does not start keyboard
        // hiding or a delayed collapse; the slide view is reset in either case.
        if (curtainView != null && curtainView.isOpened()){
            dismissCurtain();
        }
        if (slideUnlockView != null){
            slideUnlockView.reset();
        }
    }

    //拉开幕布
    public void showCurtain() {
        if (curtainView != null && !curtainView.isOpened()){
            curtainView.expand();
        }
        // Full progress on the slide view mirrors the reset done in hideCurtain.
        if (slideUnlockView != null){
            slideUnlockView.setProgress(1.0f);
        }
    }

    public void setBatteryStatus(BatteryHelper.BatteryStatus status) {
        if (batteryView != null)
            batteryView.applyBatteryInfo(status);
    }

    public void addMessage(HeadlineItem item) {
        try {
            // Items with neither title nor text are dropped. Any exception below is caught and
            // ignored, leaving the list as far as the method got.
            if (TextUtils.isEmpty(item.getTitle()) && TextUtils.isEmpty(item.getText())){
                return;
            }
            messageAdapter.addOrUpdateItem(item);
            messageWorkSpace.setItemCount(messageAdapter.getItemCount());
            // The height is read in a post, after the RecyclerView has had a chance to lay out the
            // changed row, so getCurPageHeight sees its size.
            post(new Runnable() {
                @Override
                public void run() {
                    messageHeight = getCurPageHeight();
                }
            });
            // Runs whenever the count is exactly 1 after the add or update: the music panel
            // shrinks by the list height, blur is requested if not yet on, and the subclass lays
            // out for messages.
            if (messageAdapter.getItemCount() == 1) {
                if (musicExpanded) {
                    musicLayout.minimize(messageWorkSpace.getHeight());
                }
                if (!backgroundBlurred) {
                    backgroundBlurred = true;
                    LockScreenManager.getInstance(context).setBackgroundBlur(true);
                }
                updateLayout(true);
            }
        } catch (Exception e) {
        }
    }

    public void updateNoteNumber(int count) {
        try {
            if (noteView != null) {
                // A count of zero or below hides the badge; the number text is set either way.
                if (count > 0) {
                    noteView.setVisibility(VISIBLE);
                } else {
                    noteView.setVisibility(GONE);
                }
                noteView.setNoteNumber(String.valueOf(count));
            }
        } catch (Exception e) {
        }
    }

    public void refreshClock() {
        if (calendarView != null) {
            calendarView.refreshClock();
        }
    }

    public void removeAppMessages(String packageName, boolean isRemove) {
        try {
            // An empty package name does nothing. With isRemove false no rows are removed, but the
            // height, the empty-list handling and the dividers are still refreshed.
            if (!TextUtils.isEmpty(packageName)) {
                if (isRemove) {
                    if (messageAdapter != null) {
                        messageAdapter.removePackage(packageName);
                        messageWorkSpace.setItemCount(messageAdapter.getItemCount());
                    }
                }
                messageHeight = getCurPageHeight();
                // With no messages left, the music panel gets the list height back, blur is
                // dropped unless the music panel keeps it, and the subclass lays out for no
                // messages.
                if (messageAdapter.getItemCount() == 0) {
                    if (musicExpanded) {
                        musicLayout.restore(messageWorkSpace.getHeight());
                    }
                    if (backgroundBlurred && !musicExpanded) {
                        backgroundBlurred = false;
                        LockScreenManager.getInstance(context).setBackgroundBlur(false);
                    }
                    updateLayout(false);
                }
                // Rows filling less than the list height cannot scroll, so both dividers hide.
                if (messageHeight < messageWorkSpace.getHeight()){
                    messageTopDivider.setVisibility(View.GONE);
                    messageBottomDivider.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Adds up the heights of attached child rows, skipping null children, and stops at the list
     * height. Example: a 600 px list with 250 px rows sums 250, then 500, then 750, which exceeds
     * 600, so 600 is returned. getChildAt counts attached views, not adapter positions.
     */
    private int getCurPageHeight() {
        int sum = 0;
        for (int i = 0; i < messageAdapter.getItemCount(); i++) {
            if (messageWorkSpace.getChildAt(i) != null) {
                sum += messageWorkSpace.getChildAt(i).getHeight();
                if (sum > messageWorkSpace.getHeight()) {
                    return messageWorkSpace.getHeight();
                }
            }
        }
        return sum;
    }

    public int getMessageWorkSpaceHeight() {
        // Returns 0 while the message list is not set.
        return messageWorkSpace != null ? messageWorkSpace.getHeight() : 0;
    }

    /**
     * 设置相机图标是否可见
     *
     * @param visible
     */
    public void setCameraState(boolean visible) {
        if (visible) {
            cameraShortcut.setVisibility(View.VISIBLE);
        } else {
            cameraShortcut.setVisibility(View.GONE);
        }
    }

    public void setToolState(boolean visible) {
        // This hides only the inner icon; the click listener sits on toolsShortcutLayout, whose
        // own visibility is left unchanged.
        if (visible){
            toolsShortcut.setVisibility(View.VISIBLE);
        }else {
            toolsShortcut.setVisibility(View.GONE);
        }
    }

    void fadeIn(View view) {
        // Fades from 0.2 to full opacity and leaves the view VISIBLE.
        ViewUtils.fadeInView(view, 0.2f, 1.0f, View.VISIBLE);
    }

    void fadeOut(View view) {
        // Fades down to 0.2, not to 0, and the view stays VISIBLE, so it remains on screen and
        // still receives touches.
        ViewUtils.fadeOutView(view, 1.0f, 0.2f, View.VISIBLE);
    }

    /**
     * Called with true when addMessage leaves exactly one item, and with false when
     * removeAppMessages leaves none.
     */
    abstract void updateLayout(boolean hasMessage);

    /**
     * Message codes map to methods of the owning layout: 1 dismisses the keyboard, 2 collapses the
     * curtain and 3 expands it.
     */
    public static class LockScreenHandler extends WeakHandler {

        private static final int MSG_DISMISS_KEYBOARD = 1;

        private static final int MSG_COLLAPSE_CURTAIN = 2;

        private static final int MSG_EXPAND_CURTAIN = 3;

        public LockScreenHandler(Object owner) {
            super(owner);
        }

        @Override
        protected void handleOwnerMessage(Object owner, Message msg) {
            switch (msg.what) {
                case MSG_COLLAPSE_CURTAIN:
                    ((LockScreenLayout) owner).collapseCurtain();
                    break;
                case MSG_EXPAND_CURTAIN:
                    ((LockScreenLayout) owner).expandCurtain();
                    break;
                case MSG_DISMISS_KEYBOARD:
                    ((LockScreenLayout) owner).dismissKeyboard();
                    break;
            }
        }
    }

    /*****************************************头条代码区域******************************************/
    public View getRightScreenNotice() {
        return rightScreenNoticeView;
    }

    /**
     * Grows the expand image a hundredfold while the search icon fades out, both over 600 ms;
     * search opens when the animation starts, not when it ends.
     */
    public void startSearchExpandAnimation() {
        if (!searchAnimating) {
            searchAnimating = true;
            ObjectAnimator animatorExpandX = ObjectAnimator.ofFloat(expandImage, "scaleX", 1f, 100f);
            animatorExpandX.setDuration(600);
            ObjectAnimator animatorExpandY = ObjectAnimator.ofFloat(expandImage, "scaleY", 1f, 100f);
            animatorExpandY.setDuration(600);

            ObjectAnimator animatorSearch = ObjectAnimator.ofFloat(searchImage, "alpha", 1f, 0f);
            animatorSearch.setDuration(600);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorExpandX, animatorExpandY, animatorSearch);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible and opaque at the start, because resetSearchIcon leaves it
                    // invisible at scale 0.
                    expandImage.setVisibility(View.VISIBLE);
                    expandImage.setAlpha(1f);
                    LockScreenManager.getInstance(context).showSearch(getSearchTitle());
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag allows a new start and lets applyTranslation reset the
                    // icons again.
                    searchAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Returns both icons to the hidden rest pose: search icon visible, opaque and lifted; expand
     * image at scale 0, invisible and lifted.
     */
    public void resetSearchIcon() {
        if (searchImage != null) {
            searchImage.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(searchImage, 1);
            ViewCompat.setTranslationY(searchImage, -searchHideHeight);
        }
        if (expandImage != null) {
            ViewCompat.setScaleX(expandImage, 0);
            ViewCompat.setScaleY(expandImage, 0);
            expandImage.setVisibility(View.INVISIBLE);
            ViewCompat.setTranslationY(expandImage, -searchHideHeight);
        }
    }

    /**
     * The offset is how far the icons come down from their hidden spot; with a hide height of 120
     * and an offset of 50, they sit at -70.
     */
    public void moveSearchIcon(final float offset) {
        if (searchImage != null) {
            ViewCompat.setTranslationY(searchImage, offset - searchHideHeight);
        }
        if (expandImage != null) {
            ViewCompat.setTranslationY(expandImage, offset - searchHideHeight);
        }
    }

    /**
     * Moves and fades the page parts together by offset pixels and alpha; the camera and tools
     * shortcuts only fade and do not move.
     */
    public void applyTranslation(int offset, float alpha) {
        // The icons are reset only while no expand animation runs, so a running one is not cut
        // off.
        if (!searchAnimating) {
//            不用开始头条动画的默认重置状态
            if (searchImage != null) {
                searchImage.setVisibility(View.VISIBLE);
                ViewCompat.setAlpha(searchImage, 1);
                ViewCompat.setTranslationY(searchImage, -searchHideHeight);
            }
            if (expandImage != null) {
                ViewCompat.setScaleX(expandImage, 0);
                ViewCompat.setScaleY(expandImage, 0);
                expandImage.setVisibility(View.INVISIBLE);
                ViewCompat.setTranslationY(expandImage, -searchHideHeight);
            }
        }
        if (curtainView != null) {
            curtainView.setTranslationY(offset);
            curtainView.setAlpha(alpha);
        }
        if (batteryView != null) {
            batteryView.setTranslationY(offset);
            batteryView.setAlpha(alpha);
        }
        if (pluginLayout != null) {
            pluginLayout.setTranslationY(offset);
            pluginLayout.setAlpha(alpha);
        }
        if (slideUnlockView != null){
            slideUnlockView.setTranslationY(offset);
            slideUnlockView.setAlpha(alpha);
        }
        if (cameraShortcut != null) {
            cameraShortcut.setAlpha(alpha);
            // This is an exact comparison: only full opacity enables the shortcut, so an alpha of
            // 0.99 during a swipe leaves it disabled.
            if (alpha == 1.0f) {
                cameraShortcut.setEnabled(true);
            } else {
                cameraShortcut.setEnabled(false);
            }
        }

        if (toolsShortcutLayout != null){
            toolsShortcutLayout.setAlpha(alpha);
            if (alpha == 1.0f){
                toolsShortcutLayout.setEnabled(true);
            }else {
                toolsShortcutLayout.setEnabled(false);
            }
        }
        if (messageWorkSpace != null) {
            // The dividers move and fade with the list, so they stay on its edges.
            messageBottomDivider.setTranslationY(offset);
            messageBottomDivider.setAlpha(alpha);
            messageTopDivider.setTranslationY(offset);
            messageTopDivider.setAlpha(alpha);
            messageWorkSpace.setTranslationY(offset);
            messageWorkSpace.setAlpha(alpha);
        }

        if (searchLayout != null) {
            searchLayout.setTranslationY(offset);
            searchLayout.setAlpha(alpha);
        }

        if (musicLayout != null) {
            musicLayout.setTranslationY(offset);
            musicLayout.setAlpha(alpha);
        }

        // The notice moves only while visible; the field stays null unless initViews showed it.
        if (rightScreenNoticeView != null && rightScreenNoticeView.getVisibility() == VISIBLE){
            rightScreenNoticeView.setTranslationY(offset);
            rightScreenNoticeView.setAlpha(alpha);
        }
    }

    public void setComponentAlpha(float alpha) {
       // Fades the whole layout, children included, unlike applyTranslation, which sets each part
       // separately.
       setAlpha(alpha);
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public void refreshSearchTitle() {
        if (LockerApplication.hotWordCard == null) {
            //如果LockerApplication.hotWordCard 这个变量等于空，就直接跳过，不做后面的处理。
            return;
        }
        // The search bar text and the title passed to the search screen take the same randomly
        // picked hot word.
        HotWord hotWordEntity = pickRandomHotWord(LockerApplication.hotWordCard.getItems());
        if (searchText != null) {
            searchText.setText(hotWordEntity.getTitle());
        }
        searchTitle = hotWordEntity.getTitle();
    }

    @Override
    public void onResult(int what) {
        switch (what) {
            // Only code 200 updates the title, using the same random pick as refreshSearchTitle;
            // other codes are ignored.
            case 200:
                HotWord hotWordEntity = pickRandomHotWord(LockerApplication.hotWordCard.getItems());
                if (searchText != null) {
                    searchText.setText(hotWordEntity.getTitle());
                }
                searchTitle = hotWordEntity.getTitle();
                break;
        }
    }

    private HotWord pickRandomHotWord(SparseArray<HotWord> list) {
        // nextInt(size) yields 0 to size minus 1, and SparseArray.get treats that number as a key,
        // not an index; a size of 0 makes nextInt throw IllegalArgumentException.
        int position = new Random().nextInt(list.size());
        return list.get(position);
    }

    private String formatMusicTitle(String title, String artist) {
        // For example, "Song" and "Band" give "Song-Band", an empty title gives "Band", an empty
        // artist gives "Song", and both empty give the title.
        String songArtist = title + "-" + artist;
        if (TextUtils.isEmpty(title)) {
            songArtist = artist;
        }
        if (TextUtils.isEmpty(artist)) {
            songArtist = title;
        }
        return songArtist;
    }
    /*****************************************头条代码区域******************************************/

    /*****************************************幕布代码区域******************************************/

    public boolean isCurtainExpanded() {
        // False in search mode, where no curtain view was looked up.
        return curtainView != null ? curtainView.isExpanded() : false;
    }

    public boolean isCurtainOpened() {
        return curtainView != null ? curtainView.isOpened() : false;
    }

    /**
     * Collapses at once, without the keyboard hiding and delay that dismissCurtain adds.
     */
    public void closeCurtain() {
        if (curtainView != null) {
            curtainView.collapse();
        }
    }

    public void dismissCurtain() {
        // The keyboard is hidden right away, while the collapse waits: 1000 ms if the window had
        // shrunk, 0 otherwise.
        updateDelayMillis();
        dismissKeyboard();
        handler.sendEmptyMessageDelayed(LockScreenHandler.MSG_COLLAPSE_CURTAIN, delayMillis);
    }

    private void dismissKeyboard() {
        // A shrunk window also sends a window-closed broadcast before the soft keyboard is hidden
        // for this view's window token.
        if (windowShrunk) {
            Intent intent = new Intent("com.norvaria.headlines.action.CLEAN_WINDOW_CLOSED");
            context.sendBroadcast(intent);
        }
        // 给隐藏键盘调个整
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void collapseCurtain() {
        if (curtainView != null) {
            curtainView.collapse();
        }
    }

    private void expandCurtain() {
        if (curtainView != null) {
            curtainView.expand();
        }
    }

    @Override
    public void onCurtainStateChanged(boolean opened) {
        // Opening fades the mask in from transparent; closing fades it out to invisible and
        // schedules keyboard dismissal with the same delay rule as dismissCurtain.
        if (opened) {
            ViewUtils.fadeInView(maskLayout, 0.0f, 1.0f, View.VISIBLE);
        } else {
            ViewUtils.fadeOutView(maskLayout, 1.0f, 0.0f, View.INVISIBLE);
            updateDelayMillis();
            handler.sendEmptyMessageDelayed(LockScreenHandler.MSG_DISMISS_KEYBOARD, delayMillis);
        }
    }

    private void updateDelayMillis() {
        // This delay rule is shared by dismissCurtain and the curtain-closed path.
        if (windowShrunk) {
            delayMillis = 1000;
        } else {
            delayMillis = 0;
        }
    }

    /*****************************************幕布代码区域******************************************/

    /**
     * True while the finger drags the message list.
     */
    public boolean isDragging() {
        return messageWorkSpace != null && messageWorkSpace.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
    }

    /**
     * True while the search icon animation or a row animation of the message list runs.
     */
    public boolean isAnimating() {
        return searchAnimating || (messageWorkSpace != null && messageWorkSpace.isAnimating());
    }

    public void notifyDataChanged() {
        if (messageAdapter != null) {
            // Redraws all rows, syncs the item count to the list, and recomputes the height in a
            // post, as addMessage does.
            messageAdapter.notifyDataSetChanged();
            messageWorkSpace.setItemCount(messageAdapter.getItemCount());
            post(new Runnable() {
                @Override
                public void run() {
                    messageHeight = getCurPageHeight();
                }
            });
        }
    }

    public void onScreenOn() {
        // Turning the screen on refreshes the clock and picks a new hot word title, if hot words
        // are loaded.
        refreshClock();
        refreshSearchTitle();
    }

    public void onScreenOff() {
        // Turning the screen off closes an open curtain, resets the slide view, and puts the
        // search icons back in the hidden rest pose.
        hideCurtain();
        resetSearchIcon();
    }

    /**
     * Back to the resting page: curtain up, slide hint reset, every part in place and opaque.
     */
    public void reset() {
        hideCurtain();
        // Offset 0 with alpha 1 puts every part back in place and re-enables the camera and tools
        // shortcuts.
        applyTranslation(0, 1.0f);
    }
}
