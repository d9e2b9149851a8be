/*
 * Plays a memory-boost animation using child views found by id after inflation. A cloud fades in,
 * then a shaking rocket rises and falls while the cloud's background shifts from red through
 * orange to green, and rain starts halfway up the rise. After the rocket sequence, a ring sweep
 * and a rotation of the finish image run together while the rain and cloud fade out and the ring
 * fades in, with each frame's fraction reported to an optional listener. animateToPercent is the
 * entry point and needs onFinishInflate to have run first; detaching cancels the top-level set and
 * stops the rain.
 */
package com.norvaria.headlines.ztui.boost;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.MemoryUtils;

import java.util.Random;

public class BoostAnimView extends FrameLayout {

    private CircleProgressView progressView;

    private CircleRainyView rainyView;

    private ImageView cloudView;

    private ImageView rocketView;

    private AnimationDrawable rocketDrawable;

    private AnimatorSet animatorSet;

    private ProgressChangedListener progressListener;

    private ImageView finishView;

    private Context context;

    /**
     * Vertical travel unit for the rocket, read from a dimension: the rise goes from +circleHeight
     * to -circleHeight/4, and the fall continues on to -circleHeight.
     */
    private float circleHeight;

    /**
     * Receives the ring sweep's animated fraction, from 0 to 1, on every frame of the final phase.
     */
    public interface ProgressChangedListener {
        public void onProgressChanged(float progress);
    }

    public BoostAnimView(Context context) {
        this(context, null);
    }

    public BoostAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        circleHeight = this.context.getResources().getDimension(R.dimen.boost_inside_circle_height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are looked up here rather than in the constructor because they exist only once
        // inflation has finished, and every animation method reads these fields.
        this.progressView = findViewById(R.id.progress_view);
        this.rainyView = findViewById(R.id.rainy_view);
        this.rocketView = findViewById(R.id.rocket_iv);
        this.finishView = findViewById(R.id.finish_iv);
        this.cloudView = findViewById(R.id.cloud_iv);
    }

    public void animateToPercent(int percent) {
        // Turns the requested drop into a ring share: with 70% of memory in use and percent 40,
        // the value is 100 - (70 - 40) = 70, which later maps to 70 * 360 / 100 = 252 degrees.
        playBoostAnimation(100 - (MemoryUtils.getMemoryUsagePercent(context) - percent));
    }

    private void playBoostAnimation(int percent) {
        // This first colour shift runs on its own animator outside the sequence, so it begins at
        // once, alongside the cloud fade-in.
        animateBackgroundColor(context.getResources().getColor(R.color.dialog_clear_mobile_bg),
                context.getResources().getColor(R.color.dialog_clear_mobile_red_bg));

        ObjectAnimator cloudAlpha = ObjectAnimator.ofFloat(cloudView, "alpha", 0, 1);
        cloudAlpha.setDuration(300);

        ObjectAnimator rocketAlpha = ObjectAnimator.ofFloat(rocketView, "alpha", 0, 1);
        rocketAlpha.setDuration(200);

        ObjectAnimator upAnim = ObjectAnimator.ofFloat(rocketView, "translationY", circleHeight, (-circleHeight/4));
        upAnim.setDuration(700);
        upAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This runs once, on the first frame past the halfway point, while no rain is
                // running yet.
                if (animation.getAnimatedFraction() >= 0.5f && !rainyView.isRaining()) {
                    rainyView.startRain();
                    animateBackgroundColor(context.getResources().getColor(R.color.dialog_clear_mobile_red_bg),
                            context.getResources().getColor(R.color.dialog_clear_mobile_orange_bg));
                }
            }
        });
        // Shake repeats are counted in the shared shakeCount field; the rising rocket shakes for
        // 150 repeats and the falling one for 25.
        ObjectAnimator rocketShake1 = createShakeAnimator(150);

        AnimatorSet riseRocketSet = new AnimatorSet();
        riseRocketSet.playTogether(rocketAlpha, upAnim, rocketShake1);

        ObjectAnimator downAnim = ObjectAnimator.ofFloat(rocketView, "translationY", (-circleHeight/4), (-(circleHeight)));
        downAnim.setDuration(500);
        downAnim.setInterpolator(new AccelerateInterpolator());
        downAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Starts the orange-to-green shift when the fall reports a fraction of exactly 0,
                // which happens on its starting frame.
                if(valueAnimator.getAnimatedFraction()==0) {
                    animateBackgroundColor(context.getResources().getColor(R.color.dialog_clear_mobile_orange_bg),
                            context.getResources().getColor(R.color.dialog_clear_mobile_green_bg));
                }
            }
        });
        ObjectAnimator rocketShake2 = createShakeAnimator(25);

        AnimatorSet fallRocketSet = new AnimatorSet();
        fallRocketSet.playTogether(downAnim, rocketShake2);

        AnimatorSet animRocketSet = new AnimatorSet();
        // Cloud fade, rise and fall run one after another, while the animators inside each of the
        // rise and fall sets run together.
        animRocketSet.playSequentially(cloudAlpha,riseRocketSet, fallRocketSet);

        // The end value is in degrees: percent 70 gives 252, and the integer division drops any
        // remainder.
        final ValueAnimator progressAnim = ValueAnimator.ofInt(0, percent * 360 / 100);
        progressAnim.setInterpolator(new AccelerateInterpolator());
        progressAnim.setDuration(800);
        progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int progress = (int)valueAnimator.getAnimatedValue();
                progressView.setFreeProgress(progress);

                float p = valueAnimator.getAnimatedFraction();

                rainyView.setAlpha(1 - p);
                cloudView.setAlpha(1 - p);
                progressView.setAlpha(p);
                // Called on every frame; stopRain acts only while rain is running, so the later
                // calls do nothing.
                rainyView.stopRain();

                if (progressListener != null) {
                    progressListener.onProgressChanged(p);
                }
            }
        });

        // Loaded from an animator resource and aimed at the finish image so that it can run
        // alongside the ring sweep.
        final Animator rotate = AnimatorInflater.loadAnimator(context, R.animator.anim_rotate_finish);
        rotate.setTarget(finishView);

        /**
         * 扫描动画和旋转动画同时进行
         */
        AnimatorSet finishAnimSet = new AnimatorSet();
        finishAnimSet.playTogether(progressAnim, rotate);

        /**
         * 火箭动画和扫描动画顺序执行
         */
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animRocketSet, finishAnimSet);
        animatorSet.start();

        rocketView.setImageResource(R.drawable.boost_rocket);
        // The cast requires the rocket resource to be a frame animation, which cycles its frames
        // independently of the animator set.
        rocketDrawable = (AnimationDrawable) rocketView.getDrawable();
        rocketDrawable.start();
    }

    /**
     * Each call builds its own 400 ms animator, so shifts started close together can overlap.
     * Every frame recolours the cloud's background, which must be a GradientDrawable or the cast
     * throws.
     */
    private void animateBackgroundColor(int startColor,int endColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(),startColor,endColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                GradientDrawable gradientDrawable = (GradientDrawable) cloudView.getBackground();
                gradientDrawable.setColor(((int) valueAnimator.getAnimatedValue()));
                cloudView.setBackgroundDrawable(gradientDrawable);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Builds an endlessly repeating 20 ms sideways jitter of the rocket that swings left and right
     * by 3 to 5 pixels; after shakeTimes repeats, the repeat count is dropped to 0 to end the
     * repetition.
     */
    private ObjectAnimator createShakeAnimator(final int shakeTimes) {
        final ObjectAnimator animator;
        final Random random = new Random();

        shakeCount = 0;

        animator = ObjectAnimator.ofFloat(rocketView, "translationX", 0f, -(random.nextInt(3)+3), (random.nextInt(3)+3), 0);
        animator.setDuration(20);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting on end lets the next shake animator, which shares shakeCount, start
                // counting from 0 when the fall follows the rise.
                shakeCount = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Until the limit is reached, each repeat re-rolls the offsets so that the jitter
                // is not uniform.
                if (shakeCount == shakeTimes) {
                    animator.setRepeatCount(0);
                } else {
                    shakeCount ++;
                    animator.setFloatValues(0f, -(random.nextInt(3)+3), (random.nextInt(3)+3), 0);
                }
            }
        });

        return animator;
    }

    /**
     * Repeat counter shared by both shake animators, which run at different times: first the rise,
     * then the fall.
     */
    private int shakeCount;

    public void setOnProgressChangedListener(ProgressChangedListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancelling the running set stops any pending phases once the view leaves the window;
        // rain is stopped separately because its animator lives outside this set.
        if (animatorSet != null) {
            if (animatorSet.isRunning()) {
                animatorSet.cancel();
            }
            animatorSet = null;
        }
        if (rainyView != null && rainyView.isRaining()) {
            rainyView.stopRain();
        }
    }
}
