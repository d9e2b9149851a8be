/*
 * Frames are drawable resource ids given through setFrames; start resets to the first frame and
 * posts nextFrame on the main thread, which shows one frame and reposts itself after
 * frameDuration. The running flag together with removeCallbacks in stop ends the chain.
 */
package com.norvaria.headlines.utils.image;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of drawables in an ImageView one after another, at a fixed frame time.
 */
public class FrameAnimator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView imageView;
    private List<Integer> frames = new ArrayList<>();
    private int index;
    private boolean loop;
    private int frameDuration;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Guards against a run that was already posted before stop cleared the flag.
            if (!running) {
                return;
            }
            imageView.setImageResource(frames.get(index));
            // index moves past the frame just shown; with 3 frames, after the third frame index is
            // 3, which either ends the run or wraps to 0.
            index++;
            if (index >= frames.size()) {
                if (!loop) {
                    running = false;
                    // Ends with the last frame still shown.
                    return;
                }
                index = 0;
            }
            handler.postDelayed(this, frameDuration);
        }
    };

    public void setFrames(ImageView imageView, List<Integer> frames) {
        this.imageView = imageView;
        this.frames = frames;
    }

    /**
     * Starts from the first frame; with loop false it stops on the last one.
     */
    public void start(boolean loop, int frameDuration) {
        // Cancels any earlier run, so two chains never share index.
        stop();
        // Nothing starts without a view and at least one frame, so nextFrame never indexes an
        // empty list.
        if (imageView == null || frames == null || frames.isEmpty()) {
            return;
        }
        this.loop = loop;
        this.frameDuration = frameDuration;
        index = 0;
        running = true;
        // post rather than postDelayed, so the first frame appears immediately.
        handler.post(nextFrame);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }
}
