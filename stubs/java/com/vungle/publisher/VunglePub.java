package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Vungle Publisher SDK (not served by a registry). A plain video player: once
 * init has an app id an ad is playable, and playAd "plays" it on the main thread (start, a
 * completed view, end) so the app's reward flow runs to its end. No network.
 */
public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private static final int VIDEO_MILLIS = 15000;

    private final List<EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playable;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        playable = appId != null && !appId.isEmpty();
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onAdPlayableChanged(playable);
        }
    }

    public boolean isAdPlayable() {
        return playable;
    }

    public void addEventListeners(EventListener... added) {
        for (EventListener listener : added) {
            listeners.add(listener);
        }
    }

    public void removeEventListeners(EventListener... removed) {
        for (EventListener listener : removed) {
            listeners.remove(listener);
        }
    }

    public void playAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<>(listeners)) {
                    if (!playable) {
                        listener.onAdUnavailable("not initialized");
                        continue;
                    }
                    listener.onAdStart();
                    listener.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    listener.onAdEnd(false);
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
