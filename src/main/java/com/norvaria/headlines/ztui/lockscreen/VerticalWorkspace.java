/*
 * Vertical lock workspace built on BaseLockLayout. A horizontal pager holds the message and news
 * pages, while a drag view slides vertically. Dragging the drag view upward pulls the password
 * layout up from below it; a far enough drag or a fast fling settles it off the top and triggers
 * the unlock. Dragging downward moves the search icon or opens a curtain. clampPosition,
 * onPositionChanged, onDragReleased and resetSlide share scrollState, currentPage, slideProgress
 * and the slide size, which layoutChildren refreshes.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalWorkspace extends BaseLockLayout {
    public VerticalWorkspace(Context context) {
        this(context, null);
    }

    public VerticalWorkspace(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VerticalWorkspace(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // pagePassword works as a slide state, not a pager index: showPasswordPage keeps the pager
        // on pageMessage.
        pagePassword = 3;
        pageMessage = 0;
        pageNews = 1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * On screen-on it returns to the message page at offset 0 and forgets the target package; this
     * step is skipped when there is no pager.
     */
    @Override
    public void onScreenOn() {
        super.onScreenOn();

        if (viewPager != null) {
            viewPager.setCurrentItem(pageMessage);
            scrollByOffset(0.0F);
            clearMsgPkgname();
        }
    }

    @Override
    public void showNewsPage() {
        super.showNewsPage();
    }

    @Override
    public void showMessagePage() {
        super.showMessagePage();
        scrollByOffset(0.0F);
    }

    /**
     * Paging is switched off so horizontal swipes can't leave the page under the password layout,
     * which sits at full offset 1.0.
     */
    @Override
    public void showPasswordPage() {
        super.showPasswordPage();
        if (viewPager != null) {
            viewPager.setCurrentItem(pageMessage);
            viewPager.setPagingEnabled(false);
        }
        scrollByOffset(1.0F);
    }

    /**
     * It compares the stored pageOffsetPixels with the new value to find the swipe direction.
     * Every branch passes positionOffset on, and most also fade newsLayout to that offset. When
     * swiping back on the news page with an offset of exactly 0, alpha is forced to 1 so the page
     * does not vanish. Equal pixel values do nothing, and the comparison runs before
     * super.onPageScrolled.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        if (isPageDragging) {
            if (pageOffsetPixels > positionOffsetPixels) {
                if (currentPage == pageMessage) {
                    notifyOffset(positionOffset);
                } else if (currentPage == pageNews) {
                    notifyOffset(positionOffset);
                    if (newsLayout != null) {
                        if (positionOffset == 0) {
                            newsLayout.setAlpha(1f);
                        } else {
                            newsLayout.setAlpha(positionOffset);
                        }
                    }
                }
            } else if (pageOffsetPixels < positionOffsetPixels) {
                if (currentPage == pageMessage) {
                    notifyOffset(positionOffset);
                    if (newsLayout != null) {
                        newsLayout.setAlpha(positionOffset);
                    }
                } else if (currentPage == pageNews) {
                    notifyOffset(positionOffset);
                    if (newsLayout != null) {
                        newsLayout.setAlpha(positionOffset);
                    }
                }
            }
        }
        super.onPageScrolled(position,positionOffset,positionOffsetPixels);
    }

    /**
     * currentPage is read after super.onPageSelected has run.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (currentPage == pagePassword) {
            onUnlockSuccess();
        } else {
            clearMsgPkgname();
        }
    }

    /**
     * Works out the page from where the drag view rests: top and left at 0 means message, top at
     * -slideHeight means password, and no drag view gives -1. Any other position leaves
     * currentPage unchanged.
     */
    @Override
    public void resetSlide() {
        scrollState = 0;
        if (dragView == null) {
            currentPage = -1;
        } else if(dragView.getTop() == 0 && dragView.getLeft() == 0) {
            currentPage = pageMessage;
        } else if(dragView.getTop() == -slideHeight) {
            currentPage = pagePassword;
        }
    }

    @Override
    public void onPositionChanged(int left, int top, int dx, int dy) {
        if (top > 0) {
            if (slidingCellLayout != null) {
                // With dragThreshold 100 and top 250: factor 1, linear 100, downValue 1.5, curved
                // (0.375 - 0.1406) * 400 = 93.75, so the offset is 193. downValue is capped at 2,
                // which limits the offset to 2 * dragThreshold.
                float factor = Math.min(1.0F, Math.abs(top/dragThreshold));
                float linear = dragThreshold * factor;
                float downValue = Math.max(0.0F, Math.min(Math.abs(top) - dragThreshold, 2.0F * dragThreshold) / dragThreshold);
                // eased extra offset once the drag goes past the threshold
                float curved = (float) (downValue / 4.0F - Math.pow(downValue / 4.0F, 2.0)) * 2.0F * dragThreshold * 2.0F;
                int offset = (int) (curved + linear);
                downOffset = offset;
                // After a far enough pull sets newsShown, an offset below the threshold in search
                // mode pins the icon at the threshold; otherwise the icon follows the offset.
                // Before that, only passing the threshold opens the curtain, and only once.
                if (newsShown) {
                    if (offset < dragThreshold && searchMode) {
                        slidingCellLayout.resetSearchIcon();
                        slidingCellLayout.moveSearchIcon(dragThreshold);
                    } else {
                        slidingCellLayout.moveSearchIcon((float) offset);
                    }
                } else {
                    if (top > dragThreshold) {
                        if (!slidingCellLayout.isCurtainOpened()) {
                            slidingCellLayout.showCurtain();
                        }
                    }
                }
            }
            // A downward drag makes the progress negative.
            slideProgress = -(float)top / (float)slideHeight;
            notifyOffset(slideProgress);
        } else {
            slideProgress = -(float)top / (float)slideHeight;
            // Scale falls linearly to 0 at about 0.303 progress and is clamped there; for example
            // top -300 with slideHeight 1000 gives 0.3 and a scale of 0.01.
            float scale = -3.3f * slideProgress + 1;
            if (scale < 0 ) {
                scale = 0;
            }
            slidingCellLayout.applyTranslation(top, scale);
            notifyOffset(slideProgress);
            if (passwordLayout != null) {
                // keep the password page attached right below the dragged view
                int passwordShift = slideHeight + dragView.getTop() - passwordLayout.getTop();
                passwordLayout.layout(0, passwordLayout.getTop() + passwordShift, slideWidth, passwordShift + passwordLayout.getBottom());
            }
        }
    }


    /**
     * Any release after a pull past the threshold sets newsShown, and nothing here clears it. A
     * settle happens only when clampPosition has marked the drag (scrollState 2). From the message
     * page, progress above 0.2 (top -250 of 1000 gives 0.25) or an upward fling faster than
     * maxFlingVelocity unlocks before the settle to -slideHeight starts.
     */
    @Override
    public void onDragReleased(float xvel, float yvel) {
        if (downOffset > dragThreshold) {
            newsShown = true;
        }
        if (scrollState == 2) {
            int targetTop;
            if (currentPage == pageMessage && (slideProgress > 0.2f || yvel < -maxFlingVelocity)) {
                targetTop = -slideHeight;
                currentPage = pagePassword;
                if (viewPager != null) {
                    viewPager.setPagingEnabled(false);
                }
                onUnlockSuccess();
            } else {
                targetTop = 0;
            }
            dragHelper.settleCapturedViewAt(0, targetTop);
        }
        invalidate();
    }

    /**
     * On message or news, the drag view fills the bounds and the password layout sits one height
     * below. On password, the drag view sits one height above and the password layout fills the
     * bounds. Any other currentPage, such as -1, lays out nothing.
     */
    @Override
    public void layoutChildren(int left, int top, int right, int bottom) {
        if (currentPage == pageMessage || currentPage == pageNews) {
            if (dragView != null) {
                dragView.layout(left, top, right, bottom);
                slideHeight = dragView.getMeasuredHeight();
                slideWidth = dragView.getMeasuredWidth();
            }
            if (passwordLayout != null) {
                passwordLayout.layout(left, bottom, right, 2*bottom);
            }
        }else if (currentPage == pagePassword) {
            if (dragView != null) {
                dragView.layout(left, -bottom, right, top);
                slideHeight = dragView.getMeasuredHeight();
                slideWidth = dragView.getMeasuredWidth();
            }
            if (passwordLayout != null) {
                passwordLayout.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * A vertical drag is allowed only on the message page while scrollState isn't 1; marking state
     * 2 lets onDragReleased settle it. In every other case the view is held at top 0.
     */
    @Override
    public int clampPosition(int top, int dy) {
        if (scrollState != 1 && currentPage == pageMessage) {
            scrollState = 2;
        } else {
            top = 0;
        }
        return top;
    }

}
