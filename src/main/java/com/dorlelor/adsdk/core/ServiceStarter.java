/*
 * One key string that the writer in ConfigLoader and the readers through DelayUtils both use, so
 * they agree on the preference name.
 */
package com.dorlelor.adsdk.core;

/**
 * Names of the settings the SDK keeps through DelayUtils.
 */
public class ServiceStarter {
    private static final String REDIRECT_TIMEOUT_KEY = "redirect_timeout";

    /**
     * Key of the time in ms NativeAd waits for a click url to reach the store before it opens the
     * store by package name.
     */
    public static String getRedirectTimeoutKey() {
        return REDIRECT_TIMEOUT_KEY;
    }
}
