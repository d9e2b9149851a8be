/*
 * Hosts the lock screen over a wallpaper background. After inflation it finds the BaseLockLayout
 * child and the DragToolCellLayout child, wires itself to both and loads the wallpaper. Almost
 * every LockScreen call is passed on to the workspace or to the workspace's sliding page, and the
 * call does nothing when that target is missing. resetWallpaper decodes the wallpaper and blurs it
 * if set. setBackgroundBlurView then picks the bitmap to show and remembers the blur flag, so a
 * later reset keeps the same look. showMessage and stopAnimation share one text view, made on
 * first use, and its animator.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.norvaria.headlines.utils.image.ImageProcessor;

/**
 * The lock screen of layout_lockscreen_horizontal and layout_lockscreen_vertical: the wallpaper
 * as background and one workspace (HorizontalWorkspace or VerticalWorkspace) as child, to which
 * the lock screen calls are passed on; over them, the quick tools (layout_drag_tool).
 */
public class WorkspaceLockScreen extends LockScreen implements BaseLockLayout.OnInteractListener {

    /**
     * The child that the lock calls are routed to. It stays null when no BaseLockLayout child was
     * inflated, so every caller checks it first.
     */
    private BaseLockLayout workspace;

    /**
     * The full-screen decode of the background file, blurred when the blur setting gives a radius
     * of at least 1. It is null if decoding failed.
     */
    private Bitmap wallpaper;

    /**
     * The last value given to setBackgroundBlurView. resetWallpaper reuses it so a reloaded
     * wallpaper keeps the same plain or blurred look.
     */
    private boolean blurred;

    /**
     * Made on the first showMessage and reused afterwards. It is attached to this layout only
     * while a message is on screen.
     */
    private TextView toastView;

    /**
     * The fade sequence of the message now showing, or null. It is cancelled before a new message
     * starts.
     */
    private AnimatorSet toastAnimator;

    public WorkspaceLockScreen(Context context) {
        this(context, null);
    }

    public WorkspaceLockScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceLockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // When several children match, the last BaseLockLayout wins, and every DragToolCellLayout
        // found is set up.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BaseLockLayout) {
                workspace = (BaseLockLayout) getChildAt(i);
            } else if (getChildAt(i) instanceof DragToolCellLayout) {
                setUpTools((DragToolCellLayout) getChildAt(i));
            }
        }
        if (workspace != null) {
            workspace.setLockScreen(this);
            workspace.setOnInteractListener(this);
        }
        // Runs after the children are wired. blurred is still false at this point, so the plain
        // wallpaper is shown first.
        resetWallpaper();
    }

    /**
     * the quick tools show their messages here; a tap on their arrow unfolds or folds them.
     */
    private void setUpTools(final DragToolCellLayout tools) {
        tools.setLockScreen(this);
        final View panel = tools.findViewById(R.id.drag_tool_panel);
        tools.findViewById(R.id.drag_tool_arrow_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's own visibility holds the state. Anything other than VISIBLE,
                // INVISIBLE included, counts as closed, so a tap opens the panel and passes 1 to
                // the arrow; closing passes 0.
                boolean open = panel.getVisibility() != VISIBLE;
                panel.setVisibility(open ? VISIBLE : GONE);
                tools.setDragToolArrow(open ? 1 : 0);
            }
        });
    }

    /**
     * dims the wallpaper as the pages are dragged away from the message page, by up to 30%.
     */
    @Override
    public void onOffset(int currentPage, float offset) {
        if (getBackground() != null) {
            // Worked values: an offset of 0 keeps alpha 255, and 0.5 gives 255 × 0.85 = 216. Any
            // |offset| of 1 or more is clamped, so the floor is 255 × 0.7 = 178. Negative offsets
            // dim the background the same way.
            getBackground().setAlpha((int) (255 * (1f - Math.min(1f, Math.abs(offset)) * 0.3f)));
        }
    }

    private LockScreenLayout getSlidingLayout() {
        // Null when there is no workspace or the workspace has no sliding page. Callers then skip
        // the call.
        return workspace != null ? workspace.getSlidingCellLayout() : null;
    }

    @Override
    public void addHeadline(HeadlineItem item) {
        if (getSlidingLayout() != null) {
            getSlidingLayout().addMessage(item);
        }
    }

    @Override
    public void removeNotice(String id, boolean remove) {
        if (getSlidingLayout() != null) {
            getSlidingLayout().removeAppMessages(id, remove);
        }
    }

    @Override
    public void updateBattery(BatteryHelper.BatteryStatus status) {
        if (workspace != null) {
            workspace.setBatteryStatus(status);
        }
    }

    @Override
    public void onScreenOn() {
        if (workspace != null) {
            workspace.onScreenOn();
        }
    }

    @Override
    public void onScreenOff() {
        if (workspace != null) {
            workspace.onScreenOff();
        }
    }

    /**
     * reads the wallpaper file again, blurred as the style editors set it (BACKGROUND_BLUR_PROGRESS
     * / 10 as radius), or the blurred wallpaper while the blur is on.
     */
    @Override
    public void resetWallpaper() {
        ScreenInfo screen = ScreenInfo.getInstance();
        wallpaper = ImageLoader.decodeBitmap(null, LockerUtils.getBackgroundPath(getContext()),
                screen.screenWidth, screen.screenHeight);
        // Integer division: a progress of 0 to 9 gives radius 0 and no blur, 25 gives 2, and 100
        // gives 10.
        int blurRadius = new BasePrefs(getContext()).getInt("BACKGROUND_BLUR_PROGRESS", 0) / 10;
        if (blurRadius >= 1 && wallpaper != null) {
            wallpaper = ImageProcessor.blur(wallpaper, blurRadius);
        }
        // Reapplies the remembered blur choice so that reloading the wallpaper does not drop it.
        setBackgroundBlurView(blurred);
    }

    @Override
    public void tryUnlock(String pkgName) {
        if (workspace != null) {
            workspace.onNewMessage(pkgName);
        }
    }

    @Override
    public void resumeView() {
        if (workspace != null) {
            workspace.showMessagePage();
        }
    }

    @Override
    public void resetView() {
        if (workspace != null) {
            // The workspace is reset before the message page is shown, so the page appears in its
            // starting state.
            workspace.reset();
            workspace.showMessagePage();
        }
    }

    @Override
    public void stopView() {
        if (workspace != null) {
            workspace.showPasswordPage();
        }
    }

    @Override
    public void setMsgPkgname(String pkgName) {
        if (workspace != null) {
            workspace.setMsgPkgname(pkgName);
        }
    }

    /**
     * fades the text in at the bottom of the window, holds it and fades it out.
     */
    @Override
    public void showMessage(int resId) {
        // The view and its layout params are built only once. Density turns 12 into pixels, for
        // example 36 px at density 3, with half of that above and below the text and six times it
        // (216 px) as the bottom margin.
        if (toastView == null) {
            toastView = new TextView(getContext());
            toastView.setTextColor(Color.WHITE);
            toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            toastView.setBackgroundColor(0xAA000000);
            int padding = (int) (12 * ScreenInfo.getInstance().density);
            toastView.setPadding(padding, padding / 2, padding, padding / 2);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = padding * 6;
            toastView.setLayoutParams(params);
        }
        // Cancelling the old set also fires its end listener, which removes the view. That is why
        // the view is added back only after this call.
        stopAnimation();
        toastView.setText(resId);
        if (toastView.getParent() == null) {
            // The view is added last, so it is drawn above the workspace and the tools.
            addView(toastView);
        }
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(toastView, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(toastView, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        // Played in sequence, the delay counts from the end of the fade-in: 300 ms in, 1200 ms
        // held, 300 ms out, about 1.8 s in all.
        fadeOut.setStartDelay(1200);
        toastAnimator = new AnimatorSet();
        toastAnimator.playSequentially(fadeIn, fadeOut);
        toastAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on a normal end and also after cancel, because a cancelled AnimatorSet
                // reports its end too.
                removeView(toastView);
            }
        });
        toastAnimator.start();
    }

    /**
     * shows the blurred wallpaper (made from the wallpaper file when it is not cached yet) or the
     * plain one.
     */
    @Override
    public void setBackgroundBlurView(boolean blur) {
        blurred = blur;
        Bitmap background = wallpaper;
        if (blur) {
            ImageLoader loader = ImageLoader.getInstance(getContext());
            // The blurred copy is taken from the image loader cache under KEY_WALLPAPER_BLUR. It
            // is made from the current wallpaper only when the cache has none, and the plain
            // wallpaper is used if the cache still has none afterwards.
            if (loader.getBitmap("KEY_WALLPAPER_BLUR") == null && wallpaper != null) {
                LockerUtils.applyBlurAndCache(getContext(), wallpaper);
            }
            if (loader.getBitmap("KEY_WALLPAPER_BLUR") != null) {
                background = loader.getBitmap("KEY_WALLPAPER_BLUR");
            }
        }
        // A null or recycled bitmap falls back to a black background.
        if (background != null && !background.isRecycled()) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), background));
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    public void hideSearchView() {
        if (getSlidingLayout() != null) {
            getSlidingLayout().resetSearchIcon();
        }
    }

    @Override
    public void onSearchUpdate() {
        if (getSlidingLayout() != null) {
            getSlidingLayout().refreshSearchTitle();
        }
    }

    @Override
    public String getSearchTitle() {
        // Returns an empty string rather than null when there is no workspace.
        return workspace != null ? workspace.getSearchTitle() : "";
    }

    @Override
    public void updateMusic(String track, String artist, boolean playing) {
        if (getSlidingLayout() != null) {
            // A music update sets both the track text and the play state, while updatePlayState
            // changes only the state.
            getSlidingLayout().setMusicInfo(track, artist);
            getSlidingLayout().setMusicPlaying(playing);
        }
    }

    @Override
    public void updatePlayState(boolean playing) {
        if (getSlidingLayout() != null) {
            getSlidingLayout().setMusicPlaying(playing);
        }
    }

    @Override
    public void setWallpaperIndex(int count) {
        if (getSlidingLayout() != null) {
            getSlidingLayout().updateNoteNumber(count);
        }
    }

    /**
     * ends the message animation and removes the message.
     */
    @Override
    public void stopAnimation() {
        if (toastAnimator != null) {
            toastAnimator.cancel();
            toastAnimator = null;
        }
        // The view is removed only if it is still attached here, since the cancelled set's
        // listener may already have taken it off.
        if (toastView != null && toastView.getParent() == this) {
            removeView(toastView);
        }
    }
}
