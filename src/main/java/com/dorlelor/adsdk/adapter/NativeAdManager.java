/*
 * Fetches the ad configuration for an app key and placement, then runs a NativeAdLoader over the
 * configured adapters. The constructor queues HANDLE_LOAD_CONFIG, and MessageHandler answers it by
 * calling ConfigLoader.fetchConfig. onConfigLoaded stores the class names and params and queues
 * HANDLE_LOAD_AD, which loads only if startLoading has already set loadRequested. If startLoading
 * comes after the config, it loads directly, so the two may arrive in either order. release
 * destroys the loader's adapter and drops the handler and the config listener.
 */
package com.dorlelor.adsdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorlelor.adsdk.AdListener;
import com.dorlelor.adsdk.core.ConfigLoader;
import com.dorlelor.adsdk.core.LogUtils;
import com.dorlelor.adsdk.core.StartupHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class NativeAdManager implements ConfigLoader.ConfigListener {

    private static final String logTag = LogUtils.getTag(NativeAdManager.class);

    private Context context;
    private String appKey;
    private String placementId;
    private List<String> adapterClassNames;
    private Map<String, Map<String, String>> adapterParams;
    /**
     * Overwritten by each loadAd call; HANDLE_LOAD_AD passes the current value back in, so a
     * request made before the config arrived survives.
     */
    private boolean loadRequested;
    /**
     * True only after a config that lists at least one adapter class name.
     */
    private boolean adsAvailable;
    private NativeAdLoader loader;
    private AdListener listener;
    private ConfigLoader requestHelper;
    private MessageHandler handler;

    private static final int HANDLE_LOAD_AD = 0x01;
    private static final int HANDLE_LOAD_CONFIG = 0x03;

    public NativeAdManager(Context context, String appKey, String placementId) {
        this.context = context;
        this.appKey = appKey;
        this.placementId = placementId;
        StartupHelper.init(context, appKey, placementId);
        handler = new MessageHandler(this);
        requestHelper = new ConfigLoader();
        requestHelper.setListener(this);
        if (handler != null) {
            if (handler.hasMessages(HANDLE_LOAD_CONFIG)) {
                handler.removeMessages(HANDLE_LOAD_CONFIG);
            }
        }
        // The fetch runs from the handler's queue rather than inside the constructor, so a
        // setListener call made on the same thread right after construction is in place before any
        // config error is reported.
        handler.sendEmptyMessage(HANDLE_LOAD_CONFIG);
    }


    private void loadAd(boolean loadRequested) {
        try {
            this.loadRequested = loadRequested;

            // Both conditions are needed: a config with adapters, and a request from startLoading;
            // either one alone loads nothing.
            if (adsAvailable && this.loadRequested) {
                LogUtils.logInfo(logTag, "start loadAd ");
                // The loader captures the listener at creation, so a listener set afterwards does
                // not reach it. Each load gets a new loader; the previous one's adapter is
                // destroyed first.
                if (loader != null) {
                    loader.destroyAdapter();
                }
                loader = new NativeAdLoader(context,
                        adapterClassNames,
                        adapterParams, listener);
                loader.loadAdapter();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onAdError("can't find the adapter you have added");
            }
        }
    }

    public void startLoading() {
        loadAd(true);
    }


    /**
     * Does nothing before the first load has created a loader.
     */
    public void registerView(View view) {
        if (loader != null) {
            loader.registerView(view);
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }


    @Override
    public void onError(String errorMsg) {
        if (listener != null) {
            listener.onAdError(errorMsg);
        }
    }

    @Override
    public void onConfigLoaded(List<String> adapterClassNames, Map<String, Map<String, String>> adapterParams) {
        // A null handler is recreated before use.
        if (handler == null) {
            handler = new MessageHandler(this);
        }
        if (handler.hasMessages(HANDLE_LOAD_CONFIG)) {
            handler.removeMessages(HANDLE_LOAD_CONFIG);
        }
        // A null or empty list leaves adsAvailable false, so startLoading does nothing; the class
        // names and params from an earlier config are kept but not used.
        if (adapterClassNames != null && !adapterClassNames.isEmpty()) {
            this.adapterClassNames = adapterClassNames;
            this.adapterParams = adapterParams;
            adsAvailable = true;
            handler.sendEmptyMessage(HANDLE_LOAD_AD);
        } else {
            adsAvailable = false;
        }

    }


    /**
     * Holds the manager weakly, so queued messages do not keep it alive; once it has been
     * collected, a message only logs.
     */
    private static final class MessageHandler extends Handler {
        private WeakReference<NativeAdManager> managerRef;

        public MessageHandler(NativeAdManager nativeAdManager) {
            managerRef = new WeakReference<>(nativeAdManager);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            NativeAdManager manager = managerRef.get();
            if (manager != null) {
                switch (msg.what) {
                    case HANDLE_LOAD_AD:
                        // Passing the stored flag back in keeps a startLoading request made before
                        // the config arrived; if startLoading has not run yet, nothing loads now,
                        // and startLoading does the load later.
                        manager.loadAd(manager.loadRequested);
                        if (manager.handler == null) {
                            manager.handler = new MessageHandler(manager);
                        }
                        // Drops any HANDLE_LOAD_AD queued in the meantime, so one config answer
                        // causes one load.
                        manager.handler.removeMessages(HANDLE_LOAD_AD);
                        break;

                    case HANDLE_LOAD_CONFIG:
                        if (manager.requestHelper == null) {
                            manager.requestHelper = new ConfigLoader();
                        }
                        manager.requestHelper.fetchConfig(manager.context, manager.appKey, manager.placementId);
                        break;
                }
            } else {
                LogUtils.logDebug(logTag, "Native has been destroyed");
            }


        }

    }

    /**
     * Destroys the current adapter and drops references, queued messages and the answer of a
     * config fetch still under way.
     */
    public void release() {
        if (loader != null) {
            loader.destroyAdapter();
            loader = null;
        }

        if (handler != null) {
            // A null token removes every pending message and callback of this handler, including a
            // config fetch that has not started yet.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (requestHelper != null) {
            requestHelper.setListener(null);
            requestHelper = null;
        }

    }
}
