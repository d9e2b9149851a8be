/*
 * Holds just the nested click listener; its one method takes no arguments, so a listener learns
 * nothing about which click finished.
 */
package com.dorlelor.adsdk;

/**
 * Callbacks a NativeAd reports to the app while it handles a click.
 */
public interface NativeAdCallbacks {

    /**
     * Called once the click has reached the store, or the fallback timer has opened it.
     */
    public interface ClickListener {
        public void onClicked();
    }
}
