/*
 * Request state is kept in two fields: loadNextPage sets loading and asks the loader for page,
 * each loader callback clears loading through hideLoading, and only onLoadSuccess raises page.
 * Swipe-to-refresh sets page back to 1 and empties the adapter before loading, while onStart loads
 * only when the adapter is empty, resetting the loader first when needUpdate is set. Tapping any
 * item copies the whole loaded list into LockerApplication.wallPapers and opens the preview at
 * that position.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.adapter.WallPaperAdapter;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaperLoader;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the online wallpapers of one category in a three-column grid and pages through them with
 * WallPaperLoader. The loaded list and the next page number are written back into the getArguments() bundle,
 * so a rebuilt view can show them again without reloading.
 */
public class WallpaperOnlineFragment extends Fragment implements View.OnClickListener,
        WallPaperAdapter.AdapterCallback, WallPaperLoader.LoadCallback {

    private RecyclerView recyclerView;
    private WallPaperAdapter adapter;
    private GridLayoutManager layoutManager;

    private Activity activity;

    // UI
    private View noInfoView;
    private View loadingView;
    /**
     * Next page to request; it is 1 after creation or refresh and is raised only after a
     * successful load.
     */
    private int page = 1;

    private WallPaperLoader loader;
    /**
     * Set by loadNextPage and cleared by hideLoading, so at most one page request runs at a time.
     */
    private boolean loading = false;
    private SwipeRefreshLayout refreshLayout;

    String category = AppConstants.categories[0];
    /**
     * Read from EXTRA_NEED_UPDATE; while it is true, each load that onStart begins for an empty
     * grid resets the loader first.
     */
    boolean needUpdate = false;

    /**
     * Both values go into the bundle that onCreate reads back, so a recreated fragment keeps its
     * category and update flag.
     */
    public static WallpaperOnlineFragment newInstance(String category, boolean needUpdate) {
        WallpaperOnlineFragment fragment = new WallpaperOnlineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_CATEGORY", category);
        bundle.putBoolean("EXTRA_NEED_UPDATE", needUpdate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getString("EXTRA_CATEGORY");
            needUpdate = bundle.getBoolean("EXTRA_NEED_UPDATE");
        }
        activity = getActivity();
        // The loader is bound to the category once and lives until onDestroy, across view
        // rebuilds.
        loader = new WallPaperLoader(activity, category);
        loader.setCallback(this);

    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper_online, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        refreshLayout.setColorSchemeResources(R.color.title_bg);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is stopped and the current list is kept.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    hideLoading();
                    return;
                }
                // A request is already running, so this refresh is dropped instead of overlapping
                // it.
                if (loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A refresh starts over from page 1: the adapter is emptied and the loader reset
                // before that page is requested.
                page = 1;
                if (adapter != null && loader != null) {
                    adapter.setHasMore(false);
                    adapter.clear();
                    loader.reset();
                    loadNextPage();
                }
            }
        });
        recyclerView = view.findViewById(R.id.rv_online_wallpaper);
        recyclerView.clearOnScrollListeners();
        recyclerView.setHasFixedSize(true);
        noInfoView = view.findViewById(R.id.rl_no_info);
        TextView tv = view.findViewById(R.id.tv_no_info);
        ViewUtils.setTextDrawableTop(activity, tv, R.drawable.no_wifi);
        loadingView = view.findViewById(R.id.center_loading);

        adapter = new WallPaperAdapter(activity, this,this);
        adapter.setMoreLayout(R.layout.layout_more_holder);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Three columns per row; the span lookup below lets the footer take all three.
        layoutManager = new GridLayoutManager(view.getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int res;

                // wallpaper items take one column, the "more" footer spans the whole row
                switch(adapter.getItemType(position)) {
                    case WallPaperAdapter.TYPE_ITEM:
                        res = 1;
                        break;
                    case WallPaperAdapter.TYPE_MORE:
                        res = layoutManager.getSpanCount();
                        break;
                    default:
                        res = -1;
                }

                return res;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the grid takes no scrolls or taps while
                // refreshLayout.isRefreshing() holds.
                if (refreshLayout.isRefreshing()) {
                    return true;
                }
                return false;
            }
        });

        noInfoView.setOnClickListener(this);
        loadingView.setOnClickListener(this);


        Bundle bundle = getArguments();
        if (bundle != null) {
            // A list saved by saveState is shown again without fetching it.
            List<WallPaper> savedWallPaper = bundle.getParcelableArrayList("STATE_WALLPAPER_LIST");
            int savedPage = bundle.getInt("STATE_WALLPAPER_PAGE");
            if (savedWallPaper != null) {
                // The saved page is already the next one; onLoadSuccess counts it up again.
                page = savedPage - 1;
                // For example, after two loaded pages the saved value is 3; page becomes 2 and
                // onLoadSuccess raises it back to 3.
                onLoadSuccess(savedWallPaper);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an empty grid loads here, so a restored list is not fetched again.
        if (adapter.isEmpty()) {
            if (needUpdate&&loader!=null){
                loader.reset();
            }
            showLoading();
            loadNextPage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears Glide's memory cache as the grid's views go away, then saves the list for the
        // next onViewCreated.
        Glide.get(getActivity()).clearMemory();
        saveState();
    }

    /**
     * Stores the list and next page in the arguments bundle, which stays with the fragment after
     * its view is destroyed; nothing is stored when adapter.getItems() is null.
     */
    private void saveState() {
        Bundle bundle = getArguments();
        if (adapter.getItems() != null) {
            bundle.putParcelableArrayList("STATE_WALLPAPER_LIST"
                    , (ArrayList<WallPaper>) adapter.getItems());
            bundle.putInt("STATE_WALLPAPER_PAGE"
                    , page);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            // Released only here because the loader was created in onCreate and spans view
            // rebuilds.
            loader.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_no_info:
                // Retries the current page, then shows the spinner, or the empty view again if the
                // network is still down.
                loadNextPage();
                updateEmptyState();
                break;
        }
    }


    private void showLoading() {
        if (!loadingView.isShown()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void updateEmptyState() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            loadingView.setVisibility(View.VISIBLE);
            noInfoView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            noInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike WallpaperOnlineAdFragment, which hands over only the tapped item, this copies every
     * loaded item, so position in the adapter is also the index into LockerApplication.wallPapers.
     */
    @Override
    public void onItemClick(int position, View v) {
        if (LockerApplication.wallPapers!=null){
            LockerApplication.wallPapers.clear();
            if (adapter.getItems()!=null){
                LockerApplication.wallPapers.addAll(adapter.getItems());
            }
        }
        WallpaperOLPreviewActivity.start(activity,position);
    }

    @Override
    public void onRetry() {
        // Asks for the same page again, since page moves on only after a success.
        loadNextPage();
    }


    /**
     * Ignored while a request is running, so repeated triggers cannot request the same page twice.
     */
    protected void loadNextPage() {
        if (!loading) {
            loading = true;
            if (loader != null) {
                loader.loadPage(page);
            }
        }
    }

    @Override
    public void onLoadSuccess(List<WallPaper> wallPapers) {
        noInfoView.setVisibility(View.GONE);
        adapter.setFooterState(WallPaperAdapter.FOOTER_NORMAL);
        adapter.addItems(wallPapers);
        page++;
        hideLoading();
    }

    @Override
    public void onLoadError() {
        // With an empty grid the empty view is shown; otherwise a toast reports the error and the
        // loaded items stay. page is unchanged, so a retry asks for the same page.
        if (adapter.isEmpty()) {
            noInfoView.setVisibility(View.VISIBLE);
            adapter.clear();
        } else {
            ToastUtils.showToast(activity, R.string.wallpaper_load_error);
        }
        adapter.setFooterState(WallPaperAdapter.FOOTER_ERROR);
        hideLoading();
    }

    @Override
    public void onLoadNoMore() {
        // Splits on an empty adapter like onLoadError, then sets the footer to its no-more state.
        if (adapter.isEmpty()) {
            noInfoView.setVisibility(View.VISIBLE);
            adapter.clear();
        } else {
            ToastUtils.showToast(activity, R.string.wallpaper_load_nomore);
        }
        adapter.setHasMore(true);
        adapter.setFooterState(WallPaperAdapter.FOOTER_NO_MORE);
        hideLoading();
    }

    /**
     * The only place loading is cleared; every load outcome and the offline refresh path pass
     * through it.
     */
    private void hideLoading() {
        if (loadingView.isShown()) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        loading = false;
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        Glide.get(getActivity()).clearMemory();
    }

}
