/*
 * Tries native ad adapters one at a time, in list order, until one loads or all have failed.
 * loadAdapter builds the adapter at attemptIndex through AdapterFactory, posts a 10-second timeout
 * and starts loadNative with this object as its listener. Success cancels the timeout and passes
 * the ad on to the AdListener. An error, an exception or the timeout goes through loadNextOrFail,
 * which moves the index on and then either destroys the current adapter and loads the next one, or
 * reports the last reason.
 */
package com.dorlelor.adsdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorlelor.adsdk.AdListener;
import com.dorlelor.adsdk.core.LogUtils;
import com.dorlelor.adsdk.model.BaseNativeAd;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class NativeAdLoader implements NativeAdapter.NativeListener {
    private Context context;
    private List<String> adapterClassNames;
    private Map<String, Map<String, String>> adapterParams;
    private AdListener listener;
    private NativeAdapter adapter;
    static final String logTag = LogUtils.getTag(NativeAdLoader.class);
    /**
     * Position in adapterClassNames of the adapter being tried; it is only ever increased, so a
     * loader goes through its list once.
     */
    private int attemptIndex = 0;
    /**
     * The no-argument Handler constructor binds to the current thread's Looper, so the loader must
     * be created on a thread that has one.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler(this);
    private final Runnable timeoutRunnable = new TimeoutRunnable(this);

    public NativeAdLoader(Context context, List<String> adapterClassNames, Map<String, Map<String, String>> adapterParams, AdListener listener) {
        this.context = context;
        this.listener = listener;
        this.adapterClassNames = adapterClassNames;
        this.adapterParams = adapterParams;
    }

    public void loadAdapter() {
        try {
            // With an empty list, get throws IndexOutOfBoundsException; the catch then raises
            // attemptIndex to 1, which is at least the size 0, so the listener gets the error
            // straight away.
            String classname = adapterClassNames.get(attemptIndex);
            LogUtils.logInfo(logTag, " start loading " + classname);
            adapter = AdapterFactory.createAdapter(classname);
            // If no callback arrives within 10 seconds, TimeoutRunnable moves on to the next
            // adapter. It is posted first, so a callback made inside loadNative cancels it.
            timeoutHandler.postDelayed(timeoutRunnable, 10000);
            // Params are looked up by the same class name, so an adapter with no entry in the map
            // receives null extras.
            adapter.loadNative(this.context, adapterParams.get(classname), this);
        } catch (Exception e) {
            LogUtils.logInfo(logTag, "Load Native ad exception: " + e.getMessage());
            // The exception may come from loadNative after the timeout was posted, so it is
            // cancelled here; otherwise the stale timeout would later skip one more adapter.
            cancelTimeout();
            loadNextOrFail("can't find the classname you have added");
        }
    }

    /**
     * Does nothing before the first adapter exists; otherwise the pending timeout is removed
     * first, so it cannot fire for an adapter that has been destroyed.
     */
    public void destroyAdapter() {
        if (adapter != null) {
            cancelTimeout();
            adapter.destroy();
        }
    }

    @Override
    public void onAdLoaded(BaseNativeAd baseNativeAd) {
        LogUtils.logInfo(logTag, " Load Native ad successfully");
        cancelTimeout();
        if (listener != null) {
            listener.onAdLoaded(baseNativeAd);
        }
    }

    @Override
    public void onAdClicked() {
        LogUtils.logInfo(logTag, "Native ad Clicked ");
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onAdError(String reason) {
        LogUtils.logInfo(logTag, "Load Native ad failed :" + reason);
        cancelTimeout();
        loadNextOrFail(reason);
    }

    /**
     * Example with three adapters: a failure of the second raises attemptIndex from 1 to 2, which
     * is below 3, so the third is loaded; its failure makes it 3, and only then does the listener
     * hear the reason. The last adapter is not destroyed here.
     */
    final void loadNextOrFail(String reason) {
        attemptIndex++;
        boolean hasReachedEnd = attemptIndex >= adapterClassNames.size();

        if (hasReachedEnd) {
            if (listener != null) {
                listener.onAdError(reason);
            }

            return;
        }

        // The adapter that just failed is destroyed before loadAdapter overwrites the field with
        // the next one.
        destroyAdapter();

        //load next adapter
        loadAdapter();
    }


    /**
     * Serves only as the queue that runs timeoutRunnable. It keeps no usable link to the loader,
     * and handleMessage adds nothing to the base Handler.
     */
    private static final class TimeoutHandler extends Handler {
        public TimeoutHandler(NativeAdLoader loader) {
            new WeakReference<>(loader);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }


    private void cancelTimeout() {
        LogUtils.logInfo(logTag, " cancel time out");
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Forwards to the adapter currently held; before any adapter exists, the resulting
     * NullPointerException is caught and logged as a warning.
     */
    public void registerView(View view) {
        try {
            adapter.registerNativeView(view);
        } catch (Exception e) {
            LogUtils.logWarning(logTag, e.getMessage());
        }
    }

}
