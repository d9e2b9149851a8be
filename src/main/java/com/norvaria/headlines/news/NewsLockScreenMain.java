package com.norvaria.headlines.news;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.ztui.TabPageIndicator;

/**
 * News page hosted on the lock screen. Back resets the lock screen, and search plays the expand
 * animation before showing search.
 */
public class NewsLockScreenMain extends NewsBaseLayout {
    private RelativeLayout lockScreenLayout;
    private RelativeLayout expandLayout;
    private TabPageIndicator tabIndicator;
    private View expandImage;
    private boolean expanding;
    private int statusBarHeight;
    private int bottomInset;
    private ScreenInfo displayConfig;

    public NewsLockScreenMain(Context context) {
        this(context, null);
    }

    public NewsLockScreenMain(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLockScreenMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NewsLockScreenMain(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        displayConfig = ScreenInfo.getInstance();
        // Insets apply only when the status bar is visible. Before KitKat both are forced to 0.
        // With a hidden status bar they keep their default of 0.
        if (!hideStatusBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (displayConfig.hasNavigationBar) {
                    bottomInset = displayConfig.navigationBarHeight;
                }
                statusBarHeight = displayConfig.statusBarHeight;
            } else {
                statusBarHeight = 0;
                bottomInset = 0;
            }
        }

        lockScreenLayout = findViewById(R.id.rl_lock_screen_news);
        // Top padding keeps the content below the status bar.
        lockScreenLayout.setPadding(0, statusBarHeight, 0, 0);
        expandLayout = findViewById(R.id.rl_expand);
        expandLayout.setPadding(0, statusBarHeight, 0, 0);

        tabIndicator = findViewById(R.id.sliding_tabs);

        findViewById(R.id.news_lock_screen_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHost();
            }
        });

        findViewById(R.id.img_news_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });

        expandImage = findViewById(R.id.img_expand);

        // Called last so every field above is assigned before the base class runs. setupTabLayout
        // still guards against a null tabIndicator.
        super.onFinishInflate();
    }

    @Override
    protected void setupTabLayout(ViewPager viewPager) {
        if (tabIndicator != null) {
            tabIndicator.setViewPager(viewPager, 1);
        }
    }

    @Override
    protected void closeHost() {
        LockScreenManager.getInstance(getContext()).resetLockScreen();
    }

    @Override
    protected void openSearch() {
        startExpandAnimation();
    }

    /**
     * expanding blocks a restart while the animation runs and is cleared only in onAnimationEnd.
     * The image scales from 1 to 100 on both axes over 250 ms. Search opens at the start, not the
     * end.
     */
    public void startExpandAnimation() {
        if (!expanding) {
            expanding = true;
            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(expandImage, "scaleX", 1, 100);
            objectAnimatorX.setDuration(250);

            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(expandImage, "scaleY", 1, 100);
            objectAnimatorY.setDuration(250);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateInterpolator());
            animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    expandImage.setVisibility(View.VISIBLE);
                    expandImage.setAlpha(1);
                    String title = LockScreenManager.getInstance(getContext()).getSearchTitle();
                    LockScreenManager.getInstance(getContext()).showSearch(title);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    expanding = false;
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
     * Safe to call before inflation. INVISIBLE keeps the image's layout space.
     */
    public void resetExpandImage() {
        if (expandImage != null) {
            ViewCompat.setScaleX(expandImage, 0);
            ViewCompat.setScaleY(expandImage, 0);
            expandImage.setVisibility(View.INVISIBLE);
        }
    }
}
