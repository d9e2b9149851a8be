package com.vungle.publisher;

/**
 * Stand-in for the Vungle Publisher SDK (not served by a registry): the events of a rewarded
 * video, as VunglePub reports them.
 */
public interface EventListener {
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdEnd(boolean wasCallToActionClicked);

    void onAdPlayableChanged(boolean isAdPlayable);
}
