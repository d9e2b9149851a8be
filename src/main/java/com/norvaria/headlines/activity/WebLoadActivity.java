/*
 * When the intent is missing or NetworkUtils reports no network, only the error view is shown and
 * nothing is loaded. Otherwise the URL is loaded with file access off and JavaScript on.
 * PageLoadClient keeps every link inside the same WebView and switches between the progress bar,
 * the page and the error view as loads start, finish and fail.
 */
package com.norvaria.headlines.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.NetworkUtils;

/**
 * Activity to load a web page from a URL given in the intent. The title comes from the intent,
 * with the app name as default.
 */
public class WebLoadActivity extends BaseActivity {

    private WebView webView;
    private TextView errorView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        // Set first so the screen has a title even on the error path. The TITLE extra, a string
        // resource id that defaults to app_name, replaces it only when a page is loaded.
        setTitle(R.string.app_name);
        webView = findViewById(R.id.webview);
        errorView = findViewById(R.id.network_error_view);
        progressBar = findViewById(R.id.pb_loading);

        Intent intent = getIntent();
        if (intent == null || !NetworkUtils.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
        else {
            String url = intent.getStringExtra("URL_EXTRA");
            setTitle(intent.getIntExtra("TITLE", R.string.app_name));
            // Access to file URLs is turned off before anything loads.
            webView.getSettings().setAllowFileAccess(false);
            webView.loadUrl(url);
            webView.setWebViewClient(new PageLoadClient());
            try {
                // If enabling JavaScript throws IllegalArgumentException, it is explicitly set off
                // and the page still loads.
                webView.getSettings().setJavaScriptEnabled(true);
            } catch (IllegalArgumentException ex) {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow closes the page; the item is still passed on to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class PageLoadClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // a failed load ends here too: the error shown stays in place of the page
            if (errorView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }
}
