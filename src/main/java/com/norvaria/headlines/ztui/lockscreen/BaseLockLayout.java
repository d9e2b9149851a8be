/*
 * Hosts the lock screen as a pager of pages, with a password page, a main sliding page and an
 * optional news page, plus one view that can be dragged vertically through a ViewDragHelper.
 * Stored settings, read once in the constructor, decide whether the password view becomes a pager
 * page or an overlay child and which main layout is inflated. After XML inflation, initViews
 * builds the pages and the adapter. Touch handling splits each gesture between the drag helper and
 * the pager, while subclasses supply clamping, position, release and layout behaviour. The public
 * methods forward lock events to the child layouts, and unlocking ends in a delayed broadcast that
 * carries msgPkgname.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ScreenInfo;

import java.util.ArrayList;

public abstract class BaseLockLayout extends FrameLayout implements ViewPager.OnPageChangeListener {
    private static final String TAG = BaseLockLayout.class.getSimpleName();
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * Page indices start at -1; currentPage is compared against pageMessage, pagePassword and
     * pageNews throughout touch and selection handling.
     */
    protected int currentPage = -1;
    protected int pageMessage = -1;
    protected int pagePassword = -1;
    protected int pageNews = -1;
    /**
     * The insertion order here sets the adapter positions: in unlock mode 0 it is [password,
     * sliding, news?], otherwise [sliding, news?].
     */
    private ArrayList<View> pages = new ArrayList<View>();
    protected final ViewDragHelper dragHelper;
    protected View dragView;
    protected LockerViewPager viewPager;
    private WorkspacePagerAdapter pagerAdapter;
    protected LockScreenLayout slidingCellLayout;
    protected PasswordCellLayout passwordLayout;
    protected NewsCellLayout newsLayout;
    protected int pageOffsetPixels = -1;
    protected boolean isPageDragging;
    /**
     * Holds 1 while the pager is dragging or settling, 0 when it is idle, and 2 while
     * scrollByOffset animates the drag view.
     */
    protected int scrollState = 0;
    protected boolean disallowIntercept;
    protected int slideWidth, slideHeight;

    protected float slideProgress = 0.0f;
    protected int dragSlop;
    protected int maxFlingVelocity;
    protected int scaledTouchSlop;
    protected float downX, downY;
    protected int messageWorkSpaceHeight;
    protected int messageHeight = 0;
    protected int saveMarginTb, pluginHeight, passwordTopMargin;

    private StatsManager statsManager;

    protected int unlockMode;
    protected int unlockStyle;
    protected int unlockPasswordStyle;
    protected AppPrefs noticePrefs;
    private PrefDao settings;
    protected BasePrefs preferences;

    protected OnInteractListener interactListener;
    protected LockScreen lockScreen;
    protected ScreenInfo screenInfo;
    protected boolean newsEnabled;
    protected float dragThreshold;
    protected ChannelConfigLoader newsSource;
    protected float downOffset;
    private Handler handler = new Handler();

    protected boolean needsRefresh;

    protected boolean searchMode;

    protected boolean newsShown;

    public BaseLockLayout(Context context) {
        this(context, null);
    }

    public BaseLockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The settings are read once here, so a change to UNLOCK_MODE or the styles takes effect only
     * when a new layout is constructed. Sensitivity 1f keeps the helper's default touch slop, and
     * dragThreshold is 72 dp in pixels, for example 216 px at density 3.
     */
    public BaseLockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflater = LayoutInflater.from(context);
        statsManager = StatsManager.getInstance(context);
        settings = PrefDao.getInstance(LockerApplication.getInstance());
        newsSource = ((LockerApplication) context.getApplicationContext()).getChannelConfigLoader();
        unlockMode = settings.getInt("UNLOCK_MODE");
        unlockStyle = settings.getInt("UNLOCK_STYLE");
        mainScreenStyle = settings.getInt("MAIN_SCREEN_STYLE");
        unlockPasswordStyle = settings.getInt("UNLOCK_PASSWORD_STYLE");
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        dragSlop = dragHelper.getTouchSlop();
        maxFlingVelocity = ViewConfiguration.getMaximumFlingVelocity() / 2;
        noticePrefs = new AppPrefs(context);
        preferences = new BasePrefs(LockerApplication.getInstance());
        scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        saveMarginTb = getResources().getDimensionPixelSize(R.dimen.screen_save_margin_tb);
        pluginHeight = getResources().getDimensionPixelSize(R.dimen.lock_screen_plugin_height);
        passwordTopMargin = getResources().getDimensionPixelSize(R.dimen.lock_passwword_view_top_margin);
        screenInfo = ScreenInfo.getInstance();
        dragThreshold = 72 * screenInfo.density;
        newsEnabled = preferences.getBoolean("news_show", true);
        searchMode = preferences.getBoolean("search_mode", true);
    }

    /**
     * Must run before the adapter is created, since the adapter receives the pages list built
     * here.
     */
    public void initPages() {
        passwordLayout = (PasswordCellLayout) inflater.inflate(R.layout.layout_password, null);
        passwordLayout.loadChildLayout(unlockStyle, unlockPasswordStyle);
        // Called after passwordLayout is assigned, so a delay window that is still active hides
        // the freshly inflated view and forces password style 0.
        applyDelayHide();
        // In mode 0 the password view pages horizontally with the others; in every other mode it
        // sits directly in this FrameLayout, outside the pager.
        if (unlockMode == 0) {
            pages.add(passwordLayout);
        } else {
            addView(passwordLayout);
        }

        int layoutId;

        // Two flags pick one of four layouts; for example mainScreenStyle 1 with unlockMode 0
        // selects the horizontal online view, and mainScreenStyle 0 with unlockMode 2 selects the
        // vertical plain view.
        if(mainScreenStyle == 1) {
            if (unlockMode == 0) {
                layoutId = R.layout.child_slide_horizontal_online_view;
            } else {
                layoutId = R.layout.child_slide_vertical_online_view;
            }
        } else {
            if (unlockMode == 0) {
                layoutId = R.layout.child_slide_horizontal_view;
            } else {
                layoutId = R.layout.child_slide_vertical_view;
            }
        }

        slidingCellLayout = (LockScreenLayout) inflater.inflate(layoutId, null);
        pages.add(slidingCellLayout);
        // The news page is added only when both the user preference and the channel config switch
        // allow it.
        if (newsEnabled && newsSource.isNewsSwitchOn(true)) {
            newsLayout = (NewsCellLayout) inflater.inflate(R.layout.child_tool_view, null);
            pages.add(newsLayout);
        }
        currentPage = pageMessage;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Runs from onFinishInflate so that rl_drag and pager_locker already exist in the inflated
     * hierarchy.
     */
    private void initViews() {
        dragView = findViewById(R.id.rl_drag);
        viewPager = findViewById(R.id.pager_locker);
        initPages();
        pagerAdapter = new WorkspacePagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // At most three pages exist, so a limit of 4 keeps every page attached and alive while
        // paging.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging or settling marks the pager as moving. Any other value clears both flags.
        if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
            scrollState = 1;
            isPageDragging = true;
        } else {
            scrollState = 0;
            isPageDragging = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pageOffsetPixels = positionOffsetPixels;
    }

    @Override
    public void onPageSelected(int position) {
        // Once currentPage is 3, pager selections no longer update it.
        if (currentPage != 3) {
            currentPage = position;
            // Arriving on the news page hides the right-side notice and logs an analytics event.
            if (currentPage == pageNews) {
                hideRightNotice();
                statsManager.logEvent("打开新闻的次数");
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The subclass positions its own children after the FrameLayout pass has run.
        layoutChildren(l, t, r, b);
    }

    /**
     * Receives the candidate top and delta from the drag callback and returns the top the drag
     * view may take.
     */
    public abstract int clampPosition(int top, int dy);

    public abstract void onPositionChanged(int left, int top, int dx, int dy);

    public abstract void onDragReleased(float xvel ,float yvel);
    public abstract void layoutChildren(int left, int top, int right, int bottom);

    public void setOnInteractListener(OnInteractListener listener) {
        this.interactListener = listener;
    }

    public void setLockScreen(LockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The flag is recorded so that dispatchTouchEvent can see whether a child has blocked
        // interception.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // For multi-pointer events it briefly lifts a child's block so this layout and its
        // ancestors can intercept, then restores the block for the events that follow.
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
        } else {
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        // While the message page's own content is dragging or animating, the drag helper is
        // cancelled so the two gestures cannot compete.
        if (currentPage == pageMessage) {
            if (slidingCellLayout != null && (slidingCellLayout.isDragging() || slidingCellLayout.isAnimating())) {
                dragHelper.cancel();
                return intercept;
            }
        }
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            //Force to stop drag
            dragHelper.cancel();
            return intercept;
        }

        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (currentPage == pageMessage) {
                    if (slidingCellLayout != null) {
                        // The workspace height is cached from the first DOWN that finds it
                        // non-zero, while the message height is refreshed on every DOWN because
                        // the list can grow or shrink.
                        if (messageWorkSpaceHeight == 0) {
                            messageWorkSpaceHeight = slidingCellLayout.getMessageWorkSpaceHeight();
                        }
                        messageHeight = slidingCellLayout.getMessageHeight();
                    }

                    // touches inside the message list are not taken by the drag helper
                    if (y > messageWorkSpaceHeight - messageHeight + pluginHeight + saveMarginTb
                            && y < messageWorkSpaceHeight + pluginHeight + saveMarginTb) {
                        dragHelper.cancel();
                        return intercept;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(x - downX);
                final float dy = Math.abs(y - downY);
                // A horizontal-dominant move past the slop, such as dx 30, dy 10 with slop 16, is
                // left to the pager for paging.
                if (dx > dragSlop && dx > dy) {
                    dragHelper.cancel();
                    return intercept;
                }
                break;
        }
        // Any exception from the helper is swallowed, and the event is then not intercepted.
        try {
            intercept = dragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returns true so this layout keeps receiving the rest of the gesture; helper
        // exceptions are ignored.
        try {
            dragHelper.processTouchEvent(ev);
        } catch (Exception e) {
        }
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only dragView can be captured, and only while the message page is showing.
            return currentPage == pageMessage && child == dragView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets ViewDragHelper treat the child as vertically draggable when it
            // checks the slop; the value itself does not limit movement.
            return 1;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Horizontal movement is pinned, so the drag view's left edge stays at 0.
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
           return clampPosition(top, dy);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
           onPositionChanged(left, top, dx, dy);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            onDragReleased(xvel, yvel);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle animation and schedules another frame until the helper
        // reports it has finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Example: paddingBottom 0, slideHeight 1920, offset 0.5 gives top -960. It returns false when
     * the view is already at that top, so no frame is scheduled.
     */
    boolean scrollByOffset(float offset) {
        scrollState = 2;
        final int top = (int) -(getPaddingBottom() + slideHeight * offset);
        if (dragHelper.smoothSlideViewTo(dragView, dragView.getLeft(), top)) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }
    protected int mainScreenStyle;

    protected void notifyOffset(float offset) {
        // Without a listener the offset is dropped.
        if (interactListener != null) {
            interactListener.onOffset(currentPage, offset);
        }
    }

    public void setMsgPkgname(String msgPkgname) {
        this.msgPkgname = msgPkgname;
    }

    public int getMessageHeight() {
        if (slidingCellLayout != null) {
            return slidingCellLayout.getMessageHeight();
        }
        return 0;
    }

    public void hideRightNotice() {
        if (slidingCellLayout != null) {
            View rightNotice = slidingCellLayout.getRightScreenNotice();
            // The preference is written only on a visible-to-invisible change, so repeated calls
            // do nothing.
            if (rightNotice != null && rightNotice.getVisibility() == View.VISIBLE) {
                rightNotice.setVisibility(View.INVISIBLE);
                noticePrefs.putBoolean("SHOW_APP_NOTICE", false);
            }
        }
    }

    public void refreshMessages() {
        if (slidingCellLayout != null) {
            slidingCellLayout.notifyDataChanged();
        }
    }

    protected String msgPkgname = "";

    public void showNewsPage() {
        // currentPage is set before the pager moves, and applyDelayShow may first make the
        // password view visible again once the delay window has expired.
        currentPage = pageNews;
        applyDelayShow();
        if (viewPager != null) {
            viewPager.setCurrentItem(pageNews);
        }
    }

    public void showMessagePage() {
        currentPage = pageMessage;
        // Clears only the password layout's package name; this class's msgPkgname, which goes into
        // the unlock broadcast, is left unchanged.
        clearMsgPkgname();
        if (viewPager != null) {
            viewPager.setCurrentItem(pageMessage);
            viewPager.setPagingEnabled(true);
        }
    }

    public void showPasswordPage() {
        // The pager is not moved here; the change is recorded and the unlock path runs at once.
        currentPage = pagePassword;
        onUnlockSuccess();
    }

    public void onNewMessage(String pkgName) {
        // Only a non-empty package name triggers the unlock path, but the password layout receives
        // the value whether it is empty or null.
        if (!TextUtils.isEmpty(pkgName)) {
            applyDelayShow();
            showPasswordPage();
        }
        if (passwordLayout != null) {
            passwordLayout.setMsgPkgname(pkgName);
        }
    }

    public void setEventData(HeadlineItem data) {
        if (slidingCellLayout != null) {
            slidingCellLayout.addMessage(data);
        }
    }

    public void updateMessageCount(int count) {
        // Exceptions from updating the count are swallowed, so a failed update leaves the old
        // number displayed.
        try {
            if (slidingCellLayout != null) {
                slidingCellLayout.updateNoteNumber(count);
            }
        } catch (Exception e) {}
    }

    public void onDataChanged() {
        if (slidingCellLayout != null) {
            slidingCellLayout.notifyDataChanged();
        }
    }

    public void clearMsgPkgname() {
        if (passwordLayout != null) {
            passwordLayout.setMsgPkgname("");
        }
    }

    public void setBatteryStatus(BatteryHelper.BatteryStatus status) {
        if (slidingCellLayout != null) {
            slidingCellLayout.setBatteryStatus(status);
        }
    }

    public void setCameraState(boolean enabled) {
        if (slidingCellLayout != null) {
            slidingCellLayout.setCameraState(enabled);
        }
    }

    public void setToolState(boolean enabled) {
        if (slidingCellLayout != null) {
            slidingCellLayout.setToolState(enabled);
        }
    }

    protected void applyDelayHide() {
        // A stored delay of 0 disables the feature. Otherwise, while isWithinDelay holds for the
        // last unlock time, password style 0 makes onUnlockSuccess broadcast without showing the
        // password view.
        if (preferences.getLong("DELAY_PASSWORD_TIME ", 0L) != 0L) {
            if (NetworkUtils.isWithinDelay(preferences.getLong("UNLOCK_TIME", 0L), preferences.getLong("DELAY_PASSWORD_TIME ", 0L))) {
                unlockPasswordStyle = 0;
                if (passwordLayout != null) {
                    passwordLayout.setVisibility(INVISIBLE);
                }
            }
        }
    }

    protected void applyDelayShow() {
        if (preferences.getLong("DELAY_PASSWORD_TIME ", 0L) != 0L) {
            // This is the inverse of applyDelayHide: once the window has passed, the configured
            // password style and visibility are restored from settings.
            if (!NetworkUtils.isWithinDelay(preferences.getLong("UNLOCK_TIME", 0L), preferences.getLong("DELAY_PASSWORD_TIME ", 0L))) {
                unlockPasswordStyle = settings.getInt("UNLOCK_PASSWORD_STYLE");
                if (passwordLayout != null) {
                    passwordLayout.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void onScreenOff() {
        if (slidingCellLayout != null) {
            slidingCellLayout.onScreenOff();
        }
    }

    public void onScreenOn() {
        // The subclass resets the slide first, so the main page's screen-on handling sees the
        // reset position.
        resetSlide();
        if (slidingCellLayout != null) {
            slidingCellLayout.onScreenOn();
        }
    }

    public void onUnlockSuccess() {
        // Because applyDelayShow runs first, an expired delay restores the configured style before
        // the check, and a non-zero style then suppresses the broadcast.
        applyDelayShow();
        if (unlockPasswordStyle == 0) {
            postUnlockBroadcast();
        }
    }

    public void reset() {
        if (slidingCellLayout != null) {
            slidingCellLayout.reset();
        }
        if (newsLayout != null) {
            newsLayout.refresh();
        }

        // Cleared after the child layouts reset and refresh.
        needsRefresh = false;
    }

    public abstract void resetSlide();

    public String getSearchTitle() {
        if (slidingCellLayout != null) {
            return slidingCellLayout.getSearchTitle();
        }
        return "";
    }

    /**
     * 执行解锁广播逻辑
     */
    protected void postUnlockBroadcast() {
        // The unlock broadcast goes out 400 ms later through the Handler created with this view,
        // not synchronously.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendUnlockBroadcast();
            }
        }, 400L);
    }

    protected void sendUnlockBroadcast() {
        Intent unlockIntent = new Intent("com.norvaria.headlines.action.UNLOCK");
        // Carries msgPkgname as set through setMsgPkgname, which defaults to an empty string.
        unlockIntent.putExtra("EXTRA_PKGNAME", msgPkgname);
        context.sendBroadcast(unlockIntent);
    }

    public LockScreenLayout getSlidingCellLayout() {
        return slidingCellLayout;
    }

    /**
     * Receives the current page index along with each drag offset reported by notifyOffset.
     */
    public interface OnInteractListener {
        void onOffset(int currentPage, float offset);
    }
}
