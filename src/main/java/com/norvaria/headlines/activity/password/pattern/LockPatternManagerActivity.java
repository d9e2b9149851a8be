/*
 * Fetches the first page of online skins, shows their titles in a list and, on a tap, hands the
 * zip url to a PatternPresenter for download. The presenter's downloader reports back through
 * onDownloadStatus, which unpacks and stores the skin and marks the result OK. The presenter
 * follows the activity lifecycle: it is resumed in onResume, stopped in onStop and destroyed in
 * onDestroy, where the pending list request is also cancelled by its tag.
 */
package com.norvaria.headlines.activity.password.pattern;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.activity.password.pattern.data.PatternItem;
import com.norvaria.headlines.activity.password.pattern.presenter.PatternPresenter;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.download.BaseDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The online pattern skins (the skin list, items_data of title and zip url; the main-screen styles
 * have their own list, PatternListLoader): a tap downloads one and adds it to the pattern tabs.
 * The result is OK once a skin was added, so the caller rebuilds its tabs.
 */
public class LockPatternManagerActivity extends BaseActivity implements BaseDownloader.DownloadListener {
    private static final String TAG = "LockPatternManagerActivity";
    /**
     * Parallel to the adapter's titles: index i of both belongs to the same item, which the click
     * listener relies on.
     */
    private final List<String> urls = new ArrayList<>();
    private ArrayAdapter<String> adapter;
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
                String url = urls.get(position);
                // The url's last path segment names the local file; for example, a url ending in
                // /blue.zip downloads to blue.zip, and onDownloadStatus rebuilds the same name.
                presenter.startDownload(Uri.parse(url).getLastPathSegment(), url);
                Toast.makeText(LockPatternManagerActivity.this, R.string.pattern_downloading, Toast.LENGTH_SHORT).show();
            }
        });
        // Created in onCreate, before any list item exists to be clicked.
        presenter = new PatternPresenter(this, true);
        presenter.setDownloadListener(this);
        StringRequest request = new StringRequest(Request.Method.GET, "http://www.service.example/v1/diylocker/pattern/skins?page=1&size=10",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response is an object whose items_data array holds objects with
                            // url and title keys; a missing key or a malformed body ends in
                            // onError.
                            JSONArray array = new JSONObject(response).getJSONArray("items_data");
                            for (int i = 0; i < array.length(); i++) {
                                urls.add(array.getJSONObject(i).getString("url"));
                                adapter.add(array.getJSONObject(i).getString("title"));
                            }
                            // An empty items_data shows the empty text; otherwise the placeholder
                            // view is hidden so the list shows.
                            if (urls.isEmpty()) {
                                onEmpty();
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError();
                    }
                });
        // The tag lets onDestroy cancel this request if the screen closes before the answer, so
        // its listeners are not called on a destroyed screen.
        request.setTag(TAG);
        RequestQueueHolder.getInstance().getRequestQueue().add(request);
    }

    private void onError() {
        emptyView.setText(R.string.pattern_list_error);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void onEmpty() {
        emptyView.setText(R.string.pattern_list_empty);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Only a finished download is unpacked and stored. addPattern returns null for a skin already
     * stored or a zip that will not unpack, and that counts as a failure here. A later failure
     * leaves an earlier OK result in place.
     */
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
        // Progress goes only to the log; the list shows none.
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
        RequestQueueHolder.getInstance().getRequestQueue().cancelAll(TAG);
        presenter.destroy();
    }
}
