/*
 * Shows one category of online wallpapers in a three-column grid, pages through them with
 * WallPaperLoader, and, when the style_show_ad preference is on, puts a NotifyAdDialog and a
 * Vungle video ad in front of the preview of a locked wallpaper. A tap on a locked item records
 * clickedPosition, shows the dialog and sets adState to MODE_ALTERNATE. onApply then plays the ad,
 * and a completed view, an unavailable ad or the dialog timeout each lead to unlockAndPreview,
 * which saves the unlock under the image URL and opens the preview. loadNextPage sets the shared
 * loading flag and each loader callback clears it through hideLoading. The loaded list and page
 * are written into the getArguments() bundle in onDestroyView and read back in onViewCreated, so a
 * rebuilt view needs no reload.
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
import com.norvaria.headlines.analytics.StatsManager;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.VunglePrefs;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ViewUtils;
import com.norvaria.headlines.utils.ads.DisplayMode;
import com.norvaria.headlines.ztui.NotifyAdDialog;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click, adapter, loader and dialog listener, so every event lands in the
 * methods below and works on the same fields.
 */
public class WallpaperOnlineAdFragment extends Fragment implements View.OnClickListener,
        WallPaperAdapter.AdapterCallback, WallPaperLoader.LoadCallback
        , NotifyAdDialog.ApplyListener, NotifyAdDialog.TimeoutListener {

    private RecyclerView recyclerView;
    private WallPaperAdapter adapter;
    private GridLayoutManager layoutManager;

    private Activity activity;
    /**
     * Adapter position of the last tapped item; unlockAndPreview reads it after the ad or timeout,
     * so onItemClick sets it before the dialog is shown.
     */
    private int clickedPosition;


    // UI
    private View noInfoView;
    private View loadingView;
    /**
     * Next page number to request: it starts at 1, goes back to 1 on refresh, and only
     * onLoadSuccess raises it, so a failed page is asked for again with the same number.
     */
    private int page = 1;

    private WallPaperLoader loader;
    private BasePrefs prefs;
    /**
     * Blocks overlapping requests: loadNextPage sets it and hideLoading clears it, and every load
     * outcome calls hideLoading.
     */
    private boolean loading = false;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stores unlock flags keyed by a wallpaper's imageUrl, so they outlive the adapter's items.
     */
    private VunglePrefs unlockedStore;
    private StatsManager eventTracker;
    /**
     * Starts as the first entry of AppConstants.categories and is replaced from the EXTRA_CATEGORY
     * argument in onCreate.
     */
    String category = AppConstants.categories[0];

    /**
     * Read once in onCreate(), so a change to the preference shows only in a new fragment.
     */
    private boolean showAdStyle = false;

    /**
     * VunglePub is a shared instance. adListener is added in onCreate() and removed in onDestroy(), and the two
     * calls must stay paired or a stale fragment keeps receiving ad events.
     */
    private final VunglePub vunglePlayer = VunglePub.getInstance();
    /**
     * adListener acts on ad events only while this holds MODE_ALTERNATE, and resets it before
     * unlocking, so one ad outcome unlocks one wallpaper.
     */
    private final DisplayMode adState = DisplayMode.getInstance();
    /**
     * Created on the first locked tap and reused for later ones.
     */
    private NotifyAdDialog adDialog;

    /**
     * Always stores the first category, so every instance built here shows
     * AppConstants.categories[0].
     */
    public static WallpaperOnlineAdFragment newInstance() {
        WallpaperOnlineAdFragment fragment = new WallpaperOnlineAdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_CATEGORY", AppConstants.categories[0]);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered for the fragment's whole life rather than its view's, so ad
        // events are still handled while the view is being rebuilt.
        vunglePlayer.addEventListeners(adListener);
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getString("EXTRA_CATEGORY");
        }
        activity = getActivity();
        eventTracker = StatsManager.getInstance(activity);
        // The loader is tied to one category here; another category needs another fragment.
        loader = new WallPaperLoader(activity, category);
        loader.setCallback(this);
        unlockedStore = new VunglePrefs(getActivity());
        prefs = new BasePrefs(LockerApplication.getInstance());
        showAdStyle = prefs.getBoolean("style_show_ad", false);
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
                // With no network the spinner is stopped and the list shown so far is kept.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    hideLoading();
                    return;
                }
                // A page request is already running, so this refresh is dropped rather than
                // starting a second one.
                if (loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A refresh starts over from page 1, and the adapter is emptied and the loader
                // reset before that page is requested.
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

        adapter = new WallPaperAdapter(activity, this, this);
        adapter.setMoreLayout(R.layout.layout_more_holder);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        layoutManager = new GridLayoutManager(view.getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int res;

                // wallpaper items take one column, the "more" footer spans the whole row
                switch (adapter.getItemType(position)) {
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
        // Consumes every touch while the refresh spinner runs, so taps cannot reach items the
        // refresh is about to clear.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
            // A list saved by saveState is shown again without a network request.
            List<WallPaper> savedWallPaper = bundle.getParcelableArrayList("STATE_WALLPAPER_LIST");
            int savedPage = bundle.getInt("STATE_WALLPAPER_PAGE");
            if (savedWallPaper != null) {
                // The saved page is already the next one; onLoadSuccess counts it up again.
                page = savedPage - 1;
                // For example, with two pages loaded the saved value is 3; page becomes 2 here and
                // onLoadSuccess raises it back to 3.
                onLoadSuccess(savedWallPaper);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an empty adapter triggers a load, so a grid restored from the arguments does not
        // fetch page 1 again.
        if (adapter.isEmpty()) {
            showLoading();
            loadNextPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared ad player is told of each resume and pause of the fragment.
        vunglePlayer.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        vunglePlayer.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Glide's in-memory image cache is cleared as the grid's views go away, then the list is
        // saved for the next onViewCreated.
        Glide.get(getActivity()).clearMemory();
        saveState();
    }

    /**
     * Writes the list and page into the fragment's arguments bundle, which stays with the fragment
     * after its view is gone; nothing is written when adapter.getItems() is null.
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
        vunglePlayer.removeEventListeners(adListener);
        // The loader is created in onCreate and released only here, so it spans view rebuilds.
        if (loader != null) {
            loader.release();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the empty view retries the current page, then shows the spinner, or the
            // empty view again if there is still no network.
            case R.id.rl_no_info:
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

    @Override
    public void onItemClick(int position, View v) {
        clickedPosition = position;
        WallPaper wallPaper = adapter.getItem(position);
        // The unlock flag is re-read from unlockedStore on every tap, so an earlier unlock still
        // applies after the list is reloaded.
        wallPaper.setUnlocked(this.unlockedStore.getBoolean(wallPaper.imageUrl, false));
        // The dialog is used only for a locked wallpaper and only when showAdStyle is on;
        // otherwise the preview opens at once.
        if (!wallPaper.isUnlocked() && showAdStyle) {
            // No dialog is shown when the host activity is gone or finishing, since a dialog needs
            // a live window.
            if (activity == null || (activity != null && activity.isFinishing())) {
                return;
            }
            if (adDialog == null) {
                adDialog = new NotifyAdDialog(activity);
                adDialog.setApplyListener(this);
                adDialog.setTimeoutListener(this);
            }
            // A dialog that is already on screen is left alone; otherwise it gets this wallpaper's
            // preview and adState is set so that adListener unlocks on the ad's outcome.
            if (adDialog != null && !adDialog.isShowing()) {
                adDialog.setPreviewUrl(wallPaper.imageUrl);
                adDialog.show();
                adState.setMode(DisplayMode.MODE_ALTERNATE);
            }
            // Counted for each locked tap that gets past the activity check, even when the dialog
            // was already showing.
            eventTracker.logEvent("点击推荐壁纸的次数");
        } else {
            openPreview(wallPaper, v);
        }
    }

    /**
     * Only starts the video; the unlock follows in adListener's onVideoView or onAdUnavailable.
     */
    @Override
    public void onApply() {
        vunglePlayer.playAd();
    }

    /**
     * A timed-out dialog is closed and the wallpaper is unlocked and previewed without an ad.
     */
    @Override
    public void onTimeout() {
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss();
        }
        unlockAndPreview();
    }

    /**
     * Retries the same page, because page moves on only after a success.
     */
    @Override
    public void onRetry() {
        loadNextPage();
    }


    /**
     * Does nothing while a request is running, so scroll, retry and refresh triggers cannot stack
     * requests for one page.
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
     * The only place that clears loading; each load outcome and the offline refresh path pass
     * through here.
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
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Glide's memory cache when the system is low on memory.
        Glide.get(getActivity()).clearMemory();
    }


    /**
     * The preview reads its images from the shared LockerApplication.wallPapers list, which is
     * emptied first so that it holds only this wallpaper, hence start index 0.
     */
    private void openPreview(WallPaper wallPaper, View v) {
        if (LockerApplication.wallPapers != null) {
            LockerApplication.wallPapers.clear();
            if (adapter.getItems() != null) {
                LockerApplication.wallPapers.add(wallPaper);
            }
        }
        WallpaperOLPreviewActivity.start(activity, 0);
    }

    /**
     * The unlock is saved under imageUrl before the preview opens, so later taps on the same
     * wallpaper, which onItemClick checks against unlockedStore, skip the ad.
     */
    private void unlockAndPreview() {

        final WallPaper wallPaper = adapter.getItem(clickedPosition);
        wallPaper.setUnlocked(true);
        unlockedStore.putBoolean(wallPaper.imageUrl, true);
        // runOnUiThread starts the preview on the UI thread, whichever thread the ad or dialog
        // callback ran on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openPreview(wallPaper, null);
            }
        });
    }

    /**
     * Listeners for the Ad events.
     */
    private final EventListener adListener = new EventListener() {
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // Only a fully watched ad unlocks; the mode is reset before the unlock so a repeated
            // event does nothing.
            if (isCompletedView && adState.getMode() == DisplayMode.MODE_ALTERNATE) {
                adState.reset();
                unlockAndPreview();
            }
        }

        @Override
        public void onAdStart() {
            // Called before playing an ad.
        }

        @Override
        public void onAdUnavailable(String reason) {
            // If no ad can be played the wallpaper is unlocked anyway, so the tap still ends in a
            // preview.
            if (adState.getMode() == DisplayMode.MODE_ALTERNATE) {
                adState.reset();
                unlockAndPreview();
            }

        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            // Called when the user leaves the ad.
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            // Called when the ad's playability changes.
        }
    };


}
