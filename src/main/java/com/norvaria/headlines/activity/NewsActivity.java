/*
 * onCreate and onNewIntent both pass their intent to openArticle, which opens the browser only
 * when EXTRA_URL is non-empty; the title extra may be null. Without the url extra, the activity
 * just shows its layout.
 */
package com.norvaria.headlines.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.norvaria.headlines.R;
import com.talvivia.android.browserlibrary.BrowserLauncher;

/**
 * The news screen (NewsMain: new, hot and the synced categories). Opened by the home-screen
 * shortcut, and by the lock screen's news notification, whose EXTRA_URL / EXTRA_TITLE article
 * is then opened in the browser on top.
 */
public class NewsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        openArticle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openArticle(intent);
    }

    /**
     * NewsMain runs its own toolbar (close and the search menu); as the action bar the activity
     * would clear that menu.
     */
    @Override
    protected void setupToolbar() {
    }

    private void openArticle(Intent intent) {
        // An empty url counts the same as a missing one, so no browser opens.
        String url = intent.getStringExtra("EXTRA_URL");
        if (!TextUtils.isEmpty(url)) {
            BrowserLauncher.open(this, url, intent.getStringExtra("EXTRA_TITLE"));
        }
    }
}
