/*
 * Posted with a delay for each adapter attempt; when it runs, the loader gives up on that adapter
 * and moves to the next one or reports the timeout reason.
 */
package com.dorlelor.adsdk.adapter;

import com.dorlelor.adsdk.core.LogUtils;

final class TimeoutRunnable implements Runnable {
    private NativeAdLoader loader;

    TimeoutRunnable(NativeAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        LogUtils.logInfo(NativeAdLoader.logTag, NativeAdLoader.logTag + "Load ad TimeOut ");
        loader.loadNextOrFail("Third-party network failed to respond in a timely manner.");
    }
}
