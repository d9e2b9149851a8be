/*
 * The curtain slides on translationY between minus its own height (hidden above) and 0 (fully
 * down), with one ObjectAnimator at a time. expand and collapse flip opened at once, so a repeated
 * call in the same direction is ignored, while expanded is set only when the drop animation ends.
 * The listener hears of opening at the start and of closing at the end, after the view is made
 * invisible. The optional search row, found by id after inflation, hands its text to
 * LockScreenManager's showSearch.
 */
package com.norvaria.headlines.ztui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;

/**
 * Curtain that drops down from the top of the lock screen when the page is pulled down and search
 * icons are not used. It holds an optional search row.
 */
public class CurtainView extends FrameLayout {
    /**
     * The same length for the drop and the lift.
     */
    private static final long DURATION = 300L;

    /** set as soon as an expand starts, cleared as soon as a collapse starts */
    private boolean opened;
    /** set only once the curtain is fully down */
    private boolean expanded;
    private TextView searchView;
    private CurtainScrollListener scrollListener;
    private ObjectAnimator animator;

    public interface CurtainScrollListener {
        void onCurtainStateChanged(boolean opened);
    }

    public CurtainView(Context context) {
        this(context, null);
    }

    public CurtainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurtainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The row is optional; layouts without curtain_search get no click handling, and
        // setShowSearch then does nothing.
        searchView = (TextView) findViewById(R.id.curtain_search);
        if (searchView != null) {
            searchView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the row's current text to showSearch.
                    LockScreenManager.getInstance(getContext()).showSearch(searchView.getText().toString());
                }
            });
        }
    }

    public void setShowSearch(boolean show) {
        if (searchView != null) {
            searchView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setOnScroller(CurtainScrollListener listener) {
        this.scrollListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The listener hears of the opening at the start, so the mask fades in with the curtain.
     */
    public void expand() {
        if (opened) {
            return;
        }
        opened = true;
        // Made visible before animating, because a finished collapse leaves the view INVISIBLE.
        setVisibility(VISIBLE);
        if (scrollListener != null) {
            scrollListener.onCurtainStateChanged(true);
        }
        // Always starts from fully above, so the drop covers the whole height.
        slide(-getHeight(), 0f, true);
    }

    /**
     * The listener hears of the closing once the curtain is back up and hidden.
     */
    public void collapse() {
        if (!opened) {
            return;
        }
        opened = false;
        expanded = false;
        // Starts from the current offset, so a collapse during a drop goes up from wherever the
        // curtain is.
        slide(getTranslationY(), -getHeight(), false);
    }

    private void slide(float from, float to, final boolean open) {
        if (animator != null) {
            // Listeners are removed before cancel because cancel also calls onAnimationEnd;
            // without this, a cancelled collapse would hide the view and report closed in the
            // middle of a new expand.
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(this, "translationY", from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // open is fixed for each animator, so every end callback matches the slide it
                // belongs to.
                if (open) {
                    expanded = true;
                } else {
                    setVisibility(INVISIBLE);
                    if (scrollListener != null) {
                        scrollListener.onCurtainStateChanged(false);
                    }
                }
            }
        });
        animator.start();
    }
}
