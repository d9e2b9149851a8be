/*
 * Shows a web page in a NestedX5WebView, taking the address and toolbar title from intent extras.
 * onCreate picks one of two hosts for the same layout: the activity's own content view, or a
 * full-screen overlay window with a back, forward and refresh bar. Both hosts then go through
 * setupToolbar and setupWebView, which opens the address. The page client swaps the refresh button
 * between a refresh icon and a stop icon and stores the icon id as the button's tag, which
 * onBrowserRefresh reads to choose between reloading and stopping. The overlay is added once, and
 * removeFloatView detaches it from the toolbar's up icon or from onDestroy, guarded by
 * windowAdded.
 */
package com.talvivia.android.browserlibrary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.norvaria.headlines.R;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.regex.Matcher;

/**
 * Browser screen that hosts a NestedX5WebView. By default it is the activity's own content; when
 * the init-window extra is true and the app may draw over other apps, the same layout goes into a
 * full-screen window added through WindowManager, and a bottom navigation bar is shown.
 */
public class DetailBrowserActivity extends AppCompatActivity {

    private NestedX5WebView webView;
    private ProgressBar progressBar;

    private String url;
    private String title;

    /**
     * Found only in overlay mode; in the activity host they stay null, so every use checks for
     * null first.
     */
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView refreshButton;

    /**
     * True only when the extra asked for an overlay and drawing over other apps was allowed at
     * creation; it picks the layout host and decides whether the toolbar menu is inflated.
     */
    private boolean initWindow;

    /**
     * Guards addFloatView and removeFloatView so the overlay is attached at most once and is
     * detached only while attached.
     */
    private boolean windowAdded;

    /**
     * Set only in overlay mode; while it is null, addFloatView and removeFloatView do nothing.
     */
    private WindowManager windowManager;
    private View floatView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before either layout is inflated, so it runs before the web view exists.
        com.tencent.smtt.sdk.CookieSyncManager.createInstance(getApplicationContext());

        Intent intent = getIntent();
        if (null != intent) {
            // Extras are read only when an intent exists. Otherwise url and title stay null and
            // initWindow stays false, so the normal layout is used; without the overlay permission
            // the window would be refused, so the normal layout is used then too.
            initWindow = intent.getBooleanExtra("nbt_libs_browser_extra_name_init_window", false)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this));
            url = intent.getStringExtra("nbt_libs_browser_extra_name_url");
            title = intent.getStringExtra("nbt_libs_browser_extra_name_title");
        }

        if (initWindow) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, because its parent will be the window that addFloatView
            // adds, not the activity's content.
            floatView = layoutInflater.inflate(R.layout.nbt_libs_browser_activity_detail_browser, null);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            // A system window type puts this view outside the activity's own window (from Android O
            // the overlay type, as the system types are refused). It stays on screen until
            // removeFloatView detaches it.
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams.format = PixelFormat.RGBA_8888;

            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.windowAnimations = R.style.NbtLibsBrowserAppTheme_WindowAnimation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Hides the status and navigation bars; with sticky immersive mode a swipe shows
                // them briefly without leaving full screen.
                layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // The bottom bar is made visible only here, so the activity host keeps the visibility
            // set in the layout.
            View bottomBarLayout = floatView.findViewById(R.id.nbt_libs_browser_bottom_bar);
            bottomBarLayout.setVisibility(View.VISIBLE);

            backButton = floatView.findViewById(R.id.nbt_libs_browser_browser_back);
            forwardButton = floatView.findViewById(R.id.nbt_libs_browser_browser_forward);
            refreshButton = floatView.findViewById(R.id.nbt_libs_browser_browser_refresh);
            webView = floatView.findViewById(R.id.nbt_libs_browser_nested_x5_web_view);
            progressBar = floatView.findViewById(R.id.nbt_libs_browser_progress_bar);
            Toolbar toolbar = floatView.findViewById(R.id.nbt_libs_browser_toolbar);
            // setupToolbar reads title and initWindow, so both must be set before this call.
            setupToolbar(toolbar);

            // The views are looked up and the toolbar is configured before the window is attached;
            // setupWebView still runs after this, below the branch.
            addFloatView(layoutParams);
        } else {
            setContentView(R.layout.nbt_libs_browser_activity_detail_browser);

            Toolbar toolbar = findViewById(R.id.nbt_libs_browser_toolbar);
            setupToolbar(toolbar);

            webView = findViewById(R.id.nbt_libs_browser_nested_x5_web_view);
            progressBar = findViewById(R.id.nbt_libs_browser_progress_bar);
        }
        // Runs for both hosts; webView must be found first, because setupWebView uses it and opens
        // the url read from the extras.
        setupWebView();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (null != intent) {
            // Unlike onCreate, this takes the extra with no overlay permission check, and the
            // layout is not rebuilt here, so a changed value does not switch hosts.
            initWindow = intent.getBooleanExtra("nbt_libs_browser_extra_name_init_window", false);
            url = intent.getStringExtra("nbt_libs_browser_extra_name_url");
            title = intent.getStringExtra("nbt_libs_browser_extra_name_title");

        }
        // Only a non-empty url loads a new page; the new title is stored but the toolbar is not
        // retitled.
        if (null != webView && !TextUtils.isEmpty(url)) {
            webView.openUrl(url);
        }
        super.onNewIntent(intent);
    }

    private void addFloatView(WindowManager.LayoutParams layoutParams) {
        // The flag is set before addView; removeFloatView needs it to be true before it detaches
        // the view.
        if (null != windowManager && !windowAdded) {
            windowAdded = true;
            windowManager.addView(floatView, layoutParams);
        }
    }

    private void removeFloatView() {
        // In the activity host windowManager is null, so calls from the up icon or onDestroy do
        // nothing there.
        if (null != windowManager && windowAdded) {
            windowAdded = false;
            windowManager.removeView(floatView);
        }
    }

    /**
     * webView start load url
     */
    private void setupWebView() {
        // Returning false lets the web view load every link itself rather than passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The tag mirrors the icon so that onBrowserRefresh can tell which action the
                // button offers; the button is null in the activity host.
                progressBar.setVisibility(View.VISIBLE);
                if (null != refreshButton) {
                    refreshButton.setImageResource(R.drawable.nbt_libs_browser_btn_stop_dark);
                    refreshButton.setTag(Integer.valueOf(R.drawable.nbt_libs_browser_btn_stop_dark));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if (null != refreshButton) {
                    refreshButton.setImageResource(R.drawable.nbt_libs_browser_btn_refresh_dark);
                    refreshButton.setTag(Integer.valueOf(R.drawable.nbt_libs_browser_btn_refresh_dark));
                }
                // Back and forward availability is checked again after every finished page.
                updateNavButtons();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // A progress of 100 or more hides the bar even if onPageFinished has not yet run.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.openUrl(url);
    }

    /**
     * the toolbar for browserActivity, there has different behaviors:
     * config NavigationIcon
     * config Title
     * config menu item
     */
    private void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.nbt_libs_browser_home_up);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Detaches the overlay before finishing; otherwise the overlay window would stay
                // on screen after the activity closes.
                removeFloatView();
                DetailBrowserActivity.this.finish();
            }
        });
        // The menu is inflated only in the activity host; in overlay mode only the navigation icon
        // is wired here.
        if (!initWindow) {
            toolbar.inflateMenu(R.menu.nbt_libs_browser_menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Unknown ids return false, so the click is reported as not handled.
                    boolean result = true;
                    int id = item.getItemId();

                    //noinspection SimplifiableIfStatement
                    if (id == R.id.nbt_libs_browser_action_refresh) {
                        toggleRefreshOrStop();

                    } else if (id == R.id.nbt_libs_browser_action_share) {
                        shareUrl();

                    } else if (id == R.id.nbt_libs_browser_action_copy) {
                        copyUrl();

                    } else if (id == R.id.nbt_libs_browser_action_open) {
                        openUrlExternally();

                    } else if (id == android.R.id.home) {
                        finish();

                    } else {
                        result = false;
                    }
                    return result;
                }
            });
        }
    }

    /**
     * enable or disable the Button by whether web page is forward-able or back-able
     */
    private void updateNavButtons() {
        // The buttons exist only in overlay mode; in the activity host both are null and nothing
        // changes.
        if (null != webView) {

            if (null != backButton) {
                if (webView.hasBackHistory()) {
                    backButton.setEnabled(true);
                } else {
                    backButton.setEnabled(false);
                }
            }

            if (null != forwardButton) {
                if (webView.hasForwardHistory()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish, the point at which a pending transition replaces the
        // default closing animation; every finish call in this class goes through here.
        overridePendingTransition(R.anim.nbt_libs_browser_anim_hold, R.anim.nbt_libs_browser_anim_out_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the page history; only when there is no back
        // history does it fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && null != webView && webView.hasBackHistory()) {
            webView.goBackHistory();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The web view is released first and the overlay window is detached after, before the
        // activity's own teardown.
        if (null != webView) {
            webView.releaseWebView();
        }
        removeFloatView();
        super.onDestroy();
    }

    /**
     * jump next page of webView's history item, the back-forward list is accumulated through the history of a WebView
     */
    public void onBrowserForward(View view) {
        // Public with a single View parameter, the signature that a layout's onClick attribute
        // calls.
        if (null != webView && webView.hasForwardHistory()) {
            webView.goForwardHistory();
        }
    }

    /**
     * jump last page of webView's history item, the back-forward list is accumulated through the history of a WebView
     */
    public void onBrowserBack(View view) {
        if (null != webView && webView.hasBackHistory()) {
            webView.goBackHistory();
        }
    }

    /**
     * reload or stop depending on the icon currently shown by the refresh button
     */
    public void onBrowserRefresh(View view) {
        if (null != refreshButton && null != webView) {
            Object tagObj = refreshButton.getTag();
            if (null != tagObj) {
                // The tag is set by the page client to one of the two drawable ids; if no tag has
                // been set yet, a click does nothing.
                Integer resId = (Integer) tagObj;
                if (R.drawable.nbt_libs_browser_btn_refresh_dark == resId.intValue()) {
                    webView.reloadPage();

                } else if (R.drawable.nbt_libs_browser_btn_stop_dark == resId.intValue()) {
                    webView.stopPageLoading();
                }
            }
        }
    }

    /**
     * process of refresh option: stop while loading, otherwise reload
     */
    private void toggleRefreshOrStop() {
        if (null != webView) {
            // Progress below 100 counts as still loading, so the menu action stops the page; at
            // 100 it reloads. Unlike onBrowserRefresh, this reads the progress rather than the
            // button tag.
            if (webView.getProgress() < 100) {
                webView.stopPageLoading();

            } else {
                webView.reloadPage();
            }
        }
    }

    /**
     * share the current url through a chooser
     */
    private void shareUrl() {
        if (null != webView && !TextUtils.isEmpty(webView.getUrl())
            && !webView.getUrl().startsWith("file://")) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(sendIntent,
                getResources().getString(R.string.nbt_libs_browser_str_dialog_title_share)));
        }
    }

    /**
     * set webPath to clipboard
     */
    private void copyUrl() {
        if (null != webView && !TextUtils.isEmpty(webView.getUrl())
            && !webView.getUrl().startsWith("file://")) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label is only a description of the clip; the copied text is the page address.
            ClipData clip = ClipData.newPlainText("label", webView.getUrl());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(DetailBrowserActivity.this,
                getString(R.string.nbt_libs_browser_str_message_link_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * sendIntent to outer action through the specific webUrl
     */
    private void openUrlExternally() {
        if (null != webView && !TextUtils.isEmpty(webView.getUrl())) {
            String url = webView.getUrl();
            // Only an address that fully matches the platform's web URL pattern is sent to another
            // app; any other address does nothing and shows no message.
            Matcher matcher = Patterns.WEB_URL.matcher(url);
            if (matcher.matches()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    }

}
