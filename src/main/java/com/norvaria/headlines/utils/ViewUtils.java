/*
 * Static helpers for Android views, with no state of their own. They cover API-level branches for
 * backgrounds and button tints, dp-to-pixel conversion, measuring a view before layout, alpha
 * fades, and a slide-in-and-wobble animation built from the platform and nineoldandroids
 * animators. They also look up theme colors, set a top compound drawable, and test whether a touch
 * falls on a view. getColorAttr supplies the unchecked color for the single-color tint helpers,
 * and getMeasuredViewHeight runs measureView first so the measured height is current.
 */
package com.norvaria.headlines.utils;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.annotation.AttrRes;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.norvaria.headlines.R;

import java.util.ArrayList;

public class ViewUtils {
	@SuppressLint("NewApi")
	public static void setBackgroundCompat(View view, Drawable background) {
		// Above JELLY_BEAN the newer setBackground is called; at JELLY_BEAN and below the older
		// setBackgroundDrawable is used, and @SuppressLint keeps lint from flagging the newer
		// call.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(background);
		else
			view.setBackgroundDrawable(background);
	}

	public static int dpToPx(Context ctx, float dp) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 5 dp at
		// density 1.5 gives 7.5 + 0.5 = 8.0, so 8 px, where plain truncation would give 7.
		return (int) (dp * density + 0.5f);
	}

	public static int getMeasuredViewHeight(View view) {
		// Measures first so the height reflects the current content even before the view has been
		// laid out; the view's own layout params are not consulted.
		measureView(view);
		return view.getMeasuredHeight();
	}

	/**
	 * The shift keeps the AT_MOST size within the bits MeasureSpec reserves for size, so it cannot
	 * spill into the mode bits.
	 */
	public static void measureView(View child) {
		// unconstrained width, height bounded only by a very large limit
		child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
						View.MeasureSpec.AT_MOST));
	}

	public static void fadeInView(final View view, float start, float end,
			final int vis) {
		// Runs only while the view is not fully opaque, so a view already at alpha 1 is left as it
		// is, whatever its visibility; visibility is set before animating so the fade can be seen,
		// and again when it ends.
		if (view != null && view.getAlpha() < 1.0f) {
			view.setVisibility(vis);
			ObjectAnimator anim = ObjectAnimator
					.ofFloat(view, "alpha", start, end);
			// Both fades run 500 ms at constant speed from the given start value, not from the
			// view's current alpha.
			anim.setDuration(500L);
			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
					if (view != null)
						view.setVisibility(vis);
				}

				@Override
				public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
				}
			});
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}
	}

	public static void fadeOutView(final View view, float start, float end,
			final int vis) {
		// Skipped when alpha is already at or below end; here visibility changes only in
		// onAnimationEnd, so a view fading out to GONE stays visible until the fade finishes.
		if (view != null && view.getAlpha() > end) {
			ObjectAnimator anim = ObjectAnimator
					.ofFloat(view, "alpha", start, end);
			anim.setDuration(500L);
			anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
					if (view != null)
						view.setVisibility(vis);
				}

				@Override
				public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
				}

				@Override
				public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
				}
			});
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}
	}

	public static void slideInShake(final Context ctx, final View view,
			final int direct) {
		ViewPropertyAnimator propertyAnimator = view.animate();
		// Cancelling first stops any slide still running on this view before the new one starts.
		propertyAnimator.cancel();
		// First moves the view a full screen width off to the left when direct is 0, otherwise to
		// the right, with the default duration; the shake starts only when that move ends.
		propertyAnimator
				.translationX(
						direct == 0 ? -ctx.getResources().getDisplayMetrics().widthPixels
								: ctx.getResources().getDisplayMetrics().widthPixels)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						AnimatorSet animSet = new AnimatorSet();
						// Pivots at the view's centre so the rotation swings about its middle; a
						// 200 by 80 view pivots at (100, 40).
						final int width = view.getWidth() / 2;
						final int height = view.getHeight() / 2;
						view.setPivotX(width);
						view.setPivotY(height);
						// With a single target value it animates from the current off-screen
						// offset back to 0 over 1000 ms, slowing near the end.
						ObjectAnimator trans = ObjectAnimator
								.ofFloat(view,
										"translationX", 0f);
						trans.setDuration(1000);
						trans.setInterpolator(new DecelerateInterpolator());
						// Swings to ±25 degrees four times and back to 0 over 2000 ms; direct
						// picks the side of the first swing.
						ObjectAnimator rotate = direct == 0 ? ObjectAnimator
								.ofFloat(view,
										"rotation", 0.0f, 25.0f,
										-25.0f, 25.0f, -25.0f, 0.0f)
								: ObjectAnimator.ofFloat(view,
										"rotation", 0.0f, -25.0f,
										25.0f, -25.0f, 25.0f, 0.0f);
						rotate.setDuration(2000);
						rotate.setInterpolator(new LinearInterpolator());
						ArrayList<com.nineoldandroids.animation.Animator> animList = new ArrayList<com.nineoldandroids.animation.Animator>();
						animList.add(trans);
						animList.add(rotate);
						// Twenty clones, each waiting 1500 ms, queue after the first wobble, so
						// played in sequence the whole run lasts 1000 + 2000 + 20 × (1500 + 2000)
						// = 73000 ms.
						for (int i = 0; i < 20; ++i) {
							ObjectAnimator curr = rotate.clone();
							curr.setStartDelay(1500);
							animList.add(curr);
						}
						animSet.playSequentially(animList);

						animSet.start();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).start();
	}

	public static void tintRadioButton(RadioButton radioButton, int tintColor) {
		// Index 0 pairs the unchecked state with the theme's colorControlNormal and index 1 pairs
		// checked with tintColor; ColorStateList picks the first state set that matches.
		int[][] states = { { -android.R.attr.state_checked },
				{ android.R.attr.state_checked }, };
		int[] colors = {
				ViewUtils.getColorAttr(radioButton.getContext(),
						R.attr.colorControlNormal), tintColor, };
		// 更改 RadioButton 中 CompoundButton 選取框顏色
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			radioButton.setButtonTintList(new ColorStateList(states, colors));
		} else {
			// At LOLLIPOP and below, the AppCompat radio drawable is wrapped so DrawableCompat can
			// apply the tint list, and it then replaces the button drawable.
			Drawable buttonDrawable = DrawableCompat
					.wrap(ContextCompat.getDrawable(
							radioButton.getContext(),
							R.drawable.abc_btn_radio_material));
			DrawableCompat.setTintList(buttonDrawable, new ColorStateList(
					states, colors));
			radioButton.setButtonDrawable(buttonDrawable);
		}
	}

	public static void tintCheckBox(final CheckBox checkBox, int tintColor) {
		int[][] states = { { -android.R.attr.state_checked },
				{ android.R.attr.state_checked }, };
		int[] colors = {
				ViewUtils.getColorAttr(checkBox.getContext(),
						R.attr.colorControlNormal), tintColor, };
		// 更改 CheckBox 中 CompoundButton 選取框顏色
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(new ColorStateList(states, colors));
		} else {
			// Same fallback as tintRadioButton, but with the AppCompat check box drawable.
			Drawable buttonDrawable = DrawableCompat
					.wrap(ContextCompat.getDrawable(
							checkBox.getContext(),
							R.drawable.abc_btn_check_material));
			DrawableCompat.setTintList(buttonDrawable, new ColorStateList(
					states, colors));
			checkBox.setButtonDrawable(buttonDrawable);
		}
	}

	public static void tintCheckBoxPair(final CheckBox checkBox,
			int checkedColor, int uncheckedColor) {
		int[][] states = { { -android.R.attr.state_checked },
				{ android.R.attr.state_checked }, };
		// Both colors come from the caller instead of the theme, in the same
		// unchecked-then-checked order as the states.
		int[] colors = { uncheckedColor, checkedColor };
		// 更改 CompoundButton 選取框顏色
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			checkBox.setButtonTintList(new ColorStateList(states, colors));
		} else {
			Drawable buttonDrawable = DrawableCompat
					.wrap(ContextCompat.getDrawable(
							checkBox.getContext(),
							R.drawable.abc_btn_check_material));
			DrawableCompat.setTintList(buttonDrawable, new ColorStateList(
					states, colors));
			checkBox.setButtonDrawable(buttonDrawable);
		}
	}

	public static int getColorAttr(Context ctx, @AttrRes int res) {
		// A theme without the attribute yields 0 here, a fully transparent color.
		return getColorAttrOrDefault(ctx, res, 0);
	}

	public static int getColorAttrOrDefault(Context ctx, @AttrRes int res,
			int def) {
		/**
		 * The array must be ordered ascending, as indices in it are used to
		 * lookup the value in the returned TypedArray.
		 */
		int[] attr = new int[] { res };
		TypedArray ta = ctx.getTheme().obtainStyledAttributes(attr);
		try {
			// Index 0 is the only attribute requested; def is returned when the theme does not set
			// it.
			return ta.getColor(0, def);
		} finally {
			// The finally block returns the pooled TypedArray even when getColor throws.
			ta.recycle();
		}
	}

	@SuppressWarnings("deprecation")
	public static void setTextDrawableTop(final Context ctx,
			final TextView textView, final int drawableResId) {
		final Drawable drawableTop = ctx.getResources().getDrawable(
				drawableResId);
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size first; the left, right and bottom drawables are cleared.
		drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(),
				drawableTop.getMinimumHeight());
		textView.setCompoundDrawables(null, drawableTop, null, null);
	}

	public static boolean isTouchInside(View view, MotionEvent event) {
		// A null view gives false. Rect.contains counts the left and top edges but not the right
		// or bottom, so for left 100 and width 50, x 149 is inside and 150 is not.
		boolean isInside = false;
		if (view != null) {
			int[] viewLocation = new int[] { 0, 0 };
			view.getLocationInWindow(viewLocation);
			int left = viewLocation[0], top = viewLocation[1];
			int bottom = top + view.getHeight(), right = left + view.getWidth();

			// Raw coordinates are truncated to int and compared with the view's rectangle in
			// window coordinates.
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			Rect rect = new Rect(left, top, right, bottom);
			isInside = rect.contains(x, y);
		}
		return isInside;
	}
}
