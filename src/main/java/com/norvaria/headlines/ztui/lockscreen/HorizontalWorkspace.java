/*
 * Runs a three-page horizontal lock screen (password 0, message 1, news 2) on a ViewPager, plus a
 * downward drag of the drag view. While a page is dragged, onPageScrolled reports progress through
 * notifyOffset and fades newsLayout; landing on the password page calls onUnlockSuccess, and
 * landing anywhere else clears the message package name. A vertical drag is accepted by
 * clampPosition only from the message page; it moves the search icon or opens the curtain and
 * settles back to the top on release, and resetSlide re-reads the current page from the pager.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalWorkspace extends BaseLockLayout
{
	public HorizontalWorkspace(Context context)
	{
		this(context, null);
	}

	public HorizontalWorkspace(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public HorizontalWorkspace(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// These inherited indices must match the order of the pager's pages.
		pagePassword = 0;
		pageMessage = 1;
		pageNews = 2;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

	}

	@Override
	public void showMessagePage()
	{
		super.showMessagePage();
		if (null != viewPager)
		{
			viewPager.setCurrentItem(pageMessage);
		}
	}

	@Override
	public void onScreenOn()
	{
		super.onScreenOn();
	}

	@Override
	public void onScreenOff()
	{
		super.onScreenOff();
	}

	@Override
	public void showPasswordPage()
	{
		super.showPasswordPage();
		if (null != viewPager)
		{
			viewPager.setCurrentItem(pagePassword);
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		if (isPageDragging)
		{
			// The branch depends on how pageOffsetPixels compares with the current offset; both
			// branches report the same offsets for each page and differ only in how newsLayout is
			// faded.
			if (pageOffsetPixels > positionOffsetPixels)
			{
				if (currentPage == pageMessage)
				{
					if (pagePassword == position)
					{
						// When the password page is the left one in view, progress runs the other
						// way: positionOffset 0.25 reports 0.75.
						notifyOffset(1 - positionOffset);
					} else
					{
						notifyOffset(positionOffset);
					}
				} else if (currentPage == pageNews)
				{
					notifyOffset(positionOffset);
					if (newsLayout != null)
					{
						// An offset of exactly 0 restores full opacity instead of hiding the news
						// layout.
						if (positionOffset == 0)
						{
							newsLayout.setAlpha(1);
						} else
						{
							newsLayout.setAlpha(positionOffset);
						}
					}
				} else if (currentPage == pagePassword)
				{
					notifyOffset(1 - positionOffset);
				}
			} else if (pageOffsetPixels < positionOffsetPixels)
			{
				if (currentPage == pageMessage)
				{
					if (pagePassword == position)
					{
						notifyOffset(1 - positionOffset);
					} else
					{
						notifyOffset(positionOffset);
						if (newsLayout != null)
						{
							newsLayout.setAlpha(positionOffset);
						}
					}
				} else if (currentPage == pageNews)
				{
					notifyOffset(positionOffset);
					if (newsLayout != null)
					{
						newsLayout.setAlpha(positionOffset);
					}
				} else if (currentPage == pagePassword)
				{
					notifyOffset(1 - positionOffset);
				}
			}
		}

		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		super.onPageSelected(position);

		// currentPage is read after the superclass handles the selection, and the password page
		// counts as an unlock.
		if (currentPage == pagePassword)
		{
			onUnlockSuccess();
		} else
		{
			clearMsgPkgname();
		}
	}
	/**
	 * 下拉拖动部分
	 */
	@Override
	public void onPositionChanged(int newLeft, int newTop, int dx, int dy)
	{
		// Upward positions are ignored, so the drag only works downward.
		if (newTop < 0)
			return;

		if (slidingCellLayout != null)
		{
			// With dragThreshold 100 and newTop 200: factor 1, overshoot 1, stretch 0.375, downOffset
			// 175. overshoot caps at 2 (newTop 300), giving stretch 0.5 and downOffset 200, at most
			// twice the threshold.
			final float factor = Math.min(1.0f, Math.abs(newTop / dragThreshold));
			final float overshoot = Math.max(0.f, Math.min(
					Math.abs(newTop) - dragThreshold, 2.f * dragThreshold)
					/ dragThreshold);
			final float stretch = 2 * (float) (overshoot / 4 - Math.pow((overshoot / 4), 2));
			downOffset = (int) (factor * dragThreshold + stretch * 2 * dragThreshold);
			// In search mode the icon follows downOffset; once news has been shown, an offset
			// below the threshold resets the icon and pins it at the threshold.
			if (searchMode)
			{
				if (downOffset < dragThreshold && newsShown)
				{
					slidingCellLayout.resetSearchIcon();
					slidingCellLayout.moveSearchIcon(dragThreshold);
				} else
				{
					slidingCellLayout.moveSearchIcon(downOffset);
				}
			} else
			{
				if (newTop > dragThreshold)
				{
					if (!slidingCellLayout.isCurtainOpened())
					{
						slidingCellLayout.showCurtain();
					}
				}
			}
		}

		// Negative for a downward drag: newTop 200 with slideHeight 1000 gives -0.2.
		slideProgress = -newTop / (float) slideHeight;

		notifyOffset(slideProgress);
	}

	@Override
	public void onDragReleased(float xVel, float yVel)
	{
		// newsShown is set once the drag has gone past the threshold and is not cleared here.
		if (downOffset > dragThreshold)
		{
			newsShown = true;
		}

		// State 2 is set by clampPosition when a vertical drag is accepted, and release slides the
		// view back to the top.
		if (scrollState == 2)
		{
			dragHelper.settleCapturedViewAt(0, 0);
		}

		invalidate();
	}

	@Override
	public void layoutChildren(int l, int t, int r, int b)
	{
		// The drag view is laid out only while it sits at the origin, so a layout pass during a
		// drag does not snap it back.
		if (null != dragView && dragView.getLeft() == 0 && dragView.getTop() == 0)
		{
			dragView.layout(l, t, r, b);

			slideHeight = dragView.getMeasuredHeight();
			slideWidth = dragView.getMeasuredWidth();
		}
	}

	@Override
	public int clampPosition(int val, int pos)
	{
		// A vertical drag is allowed only when scrollState is not 1 and the message page is
		// current; negative values clamp to 0. In every other case the view stays pinned at 0.
		if (scrollState != 1 && currentPage == pageMessage)
		{
			if (val < 0)
				val = 0;
			scrollState = 2;
		} else
		{
			val = 0;
		}
		return val;
	}

	@Override
	public void resetSlide()
	{
		// The pager decides the page here; the drag view only moves down and settles back at 0.
		scrollState = 0;
		if (null != viewPager)
		{
			currentPage = viewPager.getCurrentItem();
		}
	}
}
