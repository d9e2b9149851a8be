/*
 * Builds the browser layout under the browser's theme and wires every control itself. The toolbar
 * arrow calls the caller's close listener, the bottom bar moves through the page history, and a
 * web view client and a chrome client keep the progress bar and buttons in step with loading.
 * attach adds the built view to the container and then starts the load. detach finds the web view
 * again by its id, releases it and clears the container.
 */
package com.talvivia.android.browserlibrary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talvivia.android.browserlibrary.NestedX5WebView;
import com.norvaria.headlines.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Shows the browser inside a given container, for hosts that are not activities (the lock
 * screen's overlay browser): toolbar with a close arrow, the page, and the back / forward /
 * refresh bar.
 */
public class BrowserViewHelper {

    public interface OnCloseListener {
        void onClose();
    }

    public static void attach(Context context, FrameLayout container, String url, String title,
            final OnCloseListener listener) {
        // the browser's own theme, as its activity has: the host's context may have none
        View browser = LayoutInflater.from(new ContextThemeWrapper(context, R.style.NbtLibsBrowserAppTheme))
                .inflate(R.layout.nbt_libs_browser_activity_detail_browser, container, false);
        final NestedX5WebView webView = (NestedX5WebView) browser.findViewById(R.id.nbt_libs_browser_nested_x5_web_view);
        final ProgressBar progressBar = (ProgressBar) browser.findViewById(R.id.nbt_libs_browser_progress_bar);
        final ImageView backButton = (ImageView) browser.findViewById(R.id.nbt_libs_browser_browser_back);
        final ImageView forwardButton = (ImageView) browser.findViewById(R.id.nbt_libs_browser_browser_forward);
        final ImageView refreshButton = (ImageView) browser.findViewById(R.id.nbt_libs_browser_browser_refresh);
        // Makes the back, forward and refresh bar visible, whatever its visibility in the layout.
        browser.findViewById(R.id.nbt_libs_browser_bottom_bar).setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) browser.findViewById(R.id.nbt_libs_browser_toolbar);
        toolbar.setNavigationIcon(R.drawable.nbt_libs_browser_home_up);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The helper does not remove itself; the caller decides what closing means.
                listener.onClose();
            }
        });

        // the buttons' own listeners replace the activity's onClick targets of the layout
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so a tap with no history does nothing.
                if (webView.hasBackHistory()) {
                    webView.goBackHistory();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.hasForwardHistory()) {
                    webView.goForwardHistory();
                }
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button stops or reloads: below 100 percent the page is still loading,
                // so a tap stops it, and at 100 a tap reloads. The client below switches the icon
                // to match.
                if (webView.getProgress() < 100) {
                    webView.stopPageLoading();
                } else {
                    webView.reloadPage();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // While a page loads, the button shows the stop icon, matching what a tap does
                // then.
                refreshButton.setImageResource(R.drawable.nbt_libs_browser_btn_stop_dark);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                refreshButton.setImageResource(R.drawable.nbt_libs_browser_btn_refresh_dark);
                // Button states are refreshed only when a page finishes, so they reflect the
                // history including the new page.
                backButton.setEnabled(webView.hasBackHistory());
                forwardButton.setEnabled(webView.hasForwardHistory());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and fills the bar while the page loads;
                // onPageFinished hides the bar again.
                progressBar.setProgress(newProgress);
            }
        });
        container.addView(browser);
        // The load starts only after the view is in the container and both clients are set, so the
        // first callbacks find everything wired.
        webView.openUrl(url);
    }

    /**
     * Frees the page shown by attach and empties the container.
     */
    public static void detach(FrameLayout container) {
        // Looks up the web view by the id that attach used, so detach needs no stored reference;
        // when no such view is found, only the children are removed.
        View webView = container.findViewById(R.id.nbt_libs_browser_nested_x5_web_view);
        if (webView instanceof NestedX5WebView) {
            ((NestedX5WebView) webView).releaseWebView();
        }
        // Removes the whole inflated browser, not just the web view.
        container.removeAllViews();
    }
}
