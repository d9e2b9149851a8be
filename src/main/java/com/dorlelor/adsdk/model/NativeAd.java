/*
 * Holds one native ad parsed from JSON and handles its clicks and impressions. performClick acts
 * once per setClickArmed(true). Depending on the jump and redirect modes, it opens the click URL
 * directly, opens the store page for the package, or loads the click URL in a ClickWebView while a
 * RedirectTimerTask waits to open the store if no store link appears in time. handleUrl recognizes
 * store links by host or scheme, opens them and cancels that timer; the timer lives in static
 * DeviceUtils fields shared by every ad. Click and impression tracking URLs go out as Volley GET
 * requests whose answers are ignored.
 */
package com.dorlelor.adsdk.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.dorlelor.adsdk.NativeAdCallbacks;
import com.dorlelor.adsdk.core.AdUrls;
import com.dorlelor.adsdk.core.DelayUtils;
import com.dorlelor.adsdk.core.DeviceUtils;
import com.dorlelor.adsdk.core.LogUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.dorlelor.adsdk.core.ServiceStarter;
import com.dorlelor.adsdk.core.StringVolleyRequest;
import com.dorlelor.adsdk.view.ClickWebView;

import java.util.Timer;

import org.json.JSONObject;

public class NativeAd extends BaseNativeAd {
    /**
     * Read from "jump" with a default of 1; 1 resolves the click through store links and the web
     * view, and any other value opens the click URL as a plain view intent.
     */
    private int jumpMode;
    /**
     * Read from "redirect" with a default of 1. With jump 1, the value 1 follows the click URL
     * until a store link is found. Any other value opens the store page for packageName at once
     * and still loads the click URL, and handleUrl then opens no links.
     */
    private int redirectMode;
    private String clickTrackUrl;
    private String impressionTrackUrl;

    /**
     * False until setClickArmed(true), so a click does nothing before that; performClick sets it
     * back to false after each handled click.
     */
    private boolean clickArmed;

    String packageName;
    NativeAdCallbacks.ClickListener clickListener;

    Context context;

    private AdUrls adUrls;
    /**
     * Set by RedirectTimerTask once it has opened the store, so a store URL that handleUrl sees
     * later opens nothing and reports no second click; performClick clears it for each new click.
     */
    boolean clickInProgress;
    ClickWebView clickWebView;

    public NativeAd(JSONObject jsonObject, final Context context) {
        this.context = context;

        mTitle = jsonObject.optString("title");
        mDescription = jsonObject.optString("description");
        mClickUrl = jsonObject.optString("click_url");
        mIconUrl = jsonObject.optString("icon_url");
        mCoverImageUrl = jsonObject.optString("coverimage_url");
        mCallToAction = jsonObject.optString("calltoaction");
        packageName = jsonObject.optString("packagename");

        clickTrackUrl = jsonObject.optString("click_track_url");
        impressionTrackUrl = jsonObject.optString("impression_track_url");
        jumpMode = jsonObject.optInt("jump", 1);
        redirectMode = jsonObject.optInt("redirect", 1);

    }

    /**
     * With the Play Store app installed, the intent is sent to its AssetBrowserActivity and any
     * failure is swallowed; otherwise a generic VIEW intent is used and only
     * ActivityNotFoundException is caught. FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an activity.
     */
    static void openLink(Context context, String url) {
        if (DeviceUtils.isPackageInstalled(context, "com.android.vending")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setClassName("com.android.vending",
                        "com.android.vending.AssetBrowserActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        } else {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    // Returns true when the url already points at a store page and has been handled.
    boolean handleUrl(String url) {
        boolean handled = false;

        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            // adUrls is created in performClick, which must have run before this is called. Each
            // of the three checks is independent, and any match makes the result true, even when
            // clickInProgress stops the link from opening.
            if (adUrls.getPlayStoreHost().equals(host)) {
                if (!clickInProgress) {
                    String marketUri = url.replace("https://play.google.com/store/apps/details?id=",
                            "market://details?id=");

                    if (redirectMode == 1) {
                        openLink(context, marketUri);
                    }
                    if (clickListener != null) {
                        clickListener.onClicked();
                    }

                    // Cancelling the shared timer keeps RedirectTimerTask from opening the store
                    // again and reporting a second click.
                    if (DeviceUtils.timerTask != null) {
                        DeviceUtils.timerTask.cancel();
                        DeviceUtils.timerTask = null;
                    }

                    if (DeviceUtils.timer != null) {
                        DeviceUtils.timer.cancel();
                        DeviceUtils.timer = null;
                    }
                }
                handled = true;
            }

            if (adUrls.getStoreHost().equals(host)) {
                if (!clickInProgress) {
                    if (redirectMode == 1) {
                        openLink(context, url);
                    }
                    if (clickListener != null) {
                        clickListener.onClicked();
                    }

                    if (DeviceUtils.timerTask != null) {
                        DeviceUtils.timerTask.cancel();
                        DeviceUtils.timerTask = null;
                    }

                    if (DeviceUtils.timer != null) {
                        DeviceUtils.timer.cancel();
                        DeviceUtils.timer = null;
                    }

                }
                handled = true;
            }

            if (adUrls.getStoreScheme().equals(scheme)) {
                if (!clickInProgress) {
                    if (redirectMode == 1) {
                        openLink(context, url);
                    }

                    if (clickListener != null) {
                        clickListener.onClicked();
                    }

                    if (DeviceUtils.timerTask != null) {
                        DeviceUtils.timerTask.cancel();
                        DeviceUtils.timerTask = null;
                    }

                    if (DeviceUtils.timer != null) {
                        DeviceUtils.timer.cancel();
                        DeviceUtils.timer = null;
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Built on the application context with JavaScript on. The Boolean tag records whether
     * performClick has already installed a web view client: false means not yet, and it becomes
     * true once installed. Any failure returns null.
     */
    final ClickWebView createWebView(boolean onlyOne) {
        ClickWebView clickWebView = null;
        try {
            clickWebView = new ClickWebView(context.getApplicationContext());
            clickWebView.getSettings().setJavaScriptEnabled(true);
            clickWebView.setTag(onlyOne);
        } catch (Exception e) {
            LogUtils.logWarning("Ad", "create webView error " + e.getMessage());
            clickWebView = null;
        }

        return clickWebView;
    }

    public String getPackageName() {
        return packageName;
    }

    public void performClick(Context context, NativeAdCallbacks.ClickListener clickListener,
                             ClickWebView clickWebView) {
        if (clickArmed) {
            this.context = context;
            this.clickListener = clickListener;
            this.clickWebView = clickWebView;

            if (adUrls == null) {
                adUrls = new AdUrls();
            }

            if (jumpMode == 1) {
                if (redirectMode == 1) {
                    clickInProgress = false;

                    if (this.clickWebView != null) {
                        this.clickWebView.stopLoading();
                    }

                    // Timer and task are static and shared, so one left over from an earlier
                    // click, possibly of another ad, is cancelled before this click starts.
                    if (DeviceUtils.timerTask != null) {
                        DeviceUtils.timerTask.cancel();
                        DeviceUtils.timerTask = null;
                    }

                    if (DeviceUtils.timer != null) {
                        DeviceUtils.timer.cancel();
                        DeviceUtils.timer = null;
                    }

                    // A click URL that is already a store link is handled at once; only otherwise
                    // is the redirect timer scheduled and the URL loaded in the web view.
                    if (!handleUrl(mClickUrl)) {
                        if (DeviceUtils.timer == null) {
                            DeviceUtils.timer = new Timer();
                        }

                        if (DeviceUtils.timerTask == null) {
                            DeviceUtils.timerTask = new RedirectTimerTask(this);
                        }

                        // The delay comes from DelayUtils under the redirect timeout key, with a
                        // default of 6000 ms. A cancelled Timer or TimerTask cannot be scheduled
                        // again, which is why both were set to null above and are created anew
                        // here.
                        DeviceUtils.timer.schedule(DeviceUtils.timerTask, DelayUtils.getLong(context, ServiceStarter.getRedirectTimeoutKey
                                (), 6000L));

                        if (this.clickWebView != null) {
                            // Requires the tag to hold a Boolean, as createWebView sets it; the
                            // client is installed only on the first click that uses this web view.
                            if (!(boolean) this.clickWebView.getTag()) {
                                this.clickWebView.setTag(true);
                                this.clickWebView.setWebViewClient(new ErrorWebViewClient(this));
                            }

                            try {
                                // Posting runs ClickUrlLoadTask on the web view's UI thread; a
                                // failure while posting is ignored, and the redirect timer still
                                // opens the store later.
                                this.clickWebView.post(new ClickUrlLoadTask(this));
                            } catch (Exception ignored) {
                            }
                        }
                    }

                } else {
                    // Here the store page opens first and no timer is scheduled; the click URL is
                    // still loaded in the web view with RedirectWebViewClient when it is not a
                    // store link itself.
                    String marketUri = "market://details?id=" + packageName;
                    openLink(context, marketUri);

                    clickInProgress = false;

                    if (this.clickWebView != null) {
                        this.clickWebView.stopLoading();
                    }

                    if (!handleUrl(mClickUrl) && this.clickWebView != null) {
                        if (!(boolean) this.clickWebView.getTag()) {
                            this.clickWebView.setTag(true);
                            this.clickWebView.setWebViewClient(new RedirectWebViewClient(this));
                        }

                        try {
                            this.clickWebView.post(new ClickUrlLoadTask(this));
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // jump other than 1: the click URL is handed to the system as it is, and the click
                // is reported even when no activity could open it.
                try {
                    Uri uri = Uri.parse(mClickUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }

                if (this.clickListener != null) {
                    this.clickListener.onClicked();
                }
            }

            LogUtils.logInfo("AdManager", "   PS_click");
            // Click tracking is sent whichever path handled the click; an empty tracking URL sends
            // nothing.
            if (!TextUtils.isEmpty(clickTrackUrl)) {
                StringVolleyRequest stringRequest = new StringVolleyRequest(Request.Method.GET,
                        clickTrackUrl,
                        new ClickSuccessListener(this), new ClickErrorListener(this));
                stringRequest.setTag("data");
                RequestQueueHolder.getInstance().getRequestQueue().add(stringRequest);
            }

            clickArmed = false;
        }
    }

    public void setClickArmed(boolean clickArmed) {
        this.clickArmed = clickArmed;
    }

    /**
     * Sends the request on every call; this class does not limit it to one impression.
     */
    public void trackImpression() {
        if (!TextUtils.isEmpty(impressionTrackUrl)) {
            StringVolleyRequest stringRequest = new StringVolleyRequest(Request.Method.GET,
                    impressionTrackUrl, new ImpressionSuccessListener(this), new ImpressionErrorListener(this));
            stringRequest.setTag("data");
            RequestQueueHolder.getInstance().getRequestQueue().add(stringRequest);
        }
    }
}
