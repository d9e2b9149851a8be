package com.norvaria.headlines.activity.password.pattern;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.lockstyle.online.PatternListLoader;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleItem;
import com.norvaria.headlines.activity.password.pattern.data.PatternItem;
import com.norvaria.headlines.activity.password.pattern.presenter.PatternPresenter;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.download.BaseDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * The online pattern skins: a tap downloads one and adds it to the pattern tabs. The result is OK
 * once a skin was added, so the caller rebuilds its tabs.
 */
public class LockPatternManagerActivity extends BaseActivity implements PatternListLoader.PatternListCallback,
        BaseDownloader.DownloadListener {
    private final List<StyleItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private PatternListLoader loader;
    private PatternPresenter presenter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern_manager);
        emptyView = (TextView) findViewById(R.id.empty_view);
        ListView listView = (ListView) findViewById(R.id.pattern_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = items.get(position).getUrl();
                presenter.startDownload(Uri.parse(url).getLastPathSegment(), url);
                Toast.makeText(LockPatternManagerActivity.this, R.string.pattern_downloading, Toast.LENGTH_SHORT).show();
            }
        });
        presenter = new PatternPresenter(this, true);
        presenter.setDownloadListener(this);
        loader = new PatternListLoader(this);
        loader.setListener(this);
        loader.loadPage(1);
    }

    @Override
    public void onLoaded(List<StyleItem> loaded) {
        items.addAll(loaded);
        for (StyleItem item : loaded) {
            adapter.add(item.getTitle());
        }
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
        emptyView.setText(R.string.pattern_list_error);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEmpty() {
        emptyView.setText(R.string.pattern_list_empty);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadStatus(String url, int type, int process, String message) {
        // 8: downloaded; anything else failed
        PatternItem item = type == 8 ? presenter.addPattern(Uri.parse(url).getLastPathSegment(), url) : null;
        if (item != null) {
            setResult(RESULT_OK, getIntent());
        }
        Toast.makeText(this, item != null ? R.string.pattern_added : R.string.pattern_download_failed,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(int state, int current, int total) {
        Logger.info("LockPatternManagerActivity", "download state " + state + ": " + current + "/" + total);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loader.detach();
        presenter.destroy();
    }
}
