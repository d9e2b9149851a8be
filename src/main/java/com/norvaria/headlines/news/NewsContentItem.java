package com.norvaria.headlines.news;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlelor.adsdk.AdListener;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.hotword.HotWord;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.news.bean.Img;
import com.norvaria.headlines.news.bean.Items_datum;
import com.norvaria.headlines.news.bean.NewsContent;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ToastUtils;
import com.norvaria.headlines.utils.ViewAnimations;
import com.norvaria.headlines.utils.http.HttpStringRequest;
import com.norvaria.headlines.ztui.lockscreen.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * One category's news list. It loads pages by opType, merges them into content, and inserts ad and
 * hot-word items before the adapter is refreshed.
 */
public class NewsContentItem extends FrameLayout implements View.OnClickListener, HotWordManager.ResultListener {

    private Context appContext;
    private NewsListAdapter adapter;
    private NewsContent content = new NewsContent();
    private RecyclerView recyclerView;
    private ImageView backToTopButton;
    private SwipeRefreshLayout refreshLayout;
    private String category;
    private boolean hasCache;
    private boolean loading;
    private RelativeLayout errorContainer;
    private TextView moreTipView;
    private ProgressBar progressBar;
    private BasePrefs prefs;
    private String searchUrl;
    private List<Items_datum> adItems = new ArrayList<Items_datum>();
    private com.dorlelor.adsdk.adapter.NativeAdManager adLoader;
    private boolean adPending = false;
    private HotWordManager hotWordManager;

    private final Handler handler = new Handler();
    /**
     * With no category this only stops the spinner. Otherwise the newest item's created_at and
     * viewed become the refresh cursor. If the list is empty, the cached entry for the first-load
     * URL is dropped so the reload is not answered from cache.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (TextUtils.isEmpty(category)) {
                setRefreshingState(false, true);
            } else {
                List<Items_datum> items = content.getItems_data();
                if (items.size() > 0) {
                    Items_datum itemsDatum = items.get(0);
                    String cursor = itemsDatum.getCreated_at();
                    int viewed = itemsDatum.getViewed();
                    loadNews(category, 1, cursor, true, viewed);
                } else {
                    String url = NewsUrls.buildContentUrl(appContext, category, 0, "0", 0);
                    RequestQueueHolder.getInstance().removeCacheEntry(url);
                    loadNews(category, 0, "0", true, 0);
                }
            }
        }
    };

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private boolean shown;

    public NewsContentItem(Context context) {
        this(context, null);
    }

    public NewsContentItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsContentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDependencies(context);
        // shown starts true so the animateHide in onFinishInflate is a real state change;
        // animateView ignores calls whose show equals shown.
        shown = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NewsContentItem(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDependencies(context);
    }

    private void initDependencies(Context context) {
        appContext = context.getApplicationContext();
        // Called only for its side effect; the returned queue is not kept.
        RequestQueueHolder.getInstance().getRequestQueue();
        prefs = new BasePrefs(appContext);
        searchUrl = prefs.getString("headlines_search_url", "http://www.searchthis.com/web?mgct=sb&o=PARTNER_ID&q=%s");
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        hotWordManager = HotWordManager.getInstance();
        hotWordManager.setResultListener(this);
        hotWordManager.load(appContext);

        backToTopButton = findViewById(R.id.img_news_up);
        this.animateHide(backToTopButton, true);
        backToTopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.vertical_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new NewsListAdapter(getContext(), content);
        adapter.setSearchUrlTemplate(searchUrl);
        adapter.setClickTracker(hotWordManager);
        recyclerView.setAdapter(adapter);

        // The return value decides whether the touch is consumed. refreshLayout is assigned
        // further down, but touches only arrive after inflation has finished.
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return refreshLayout.isRefreshing();
            }
        });

        DividerDecoration divider = new DividerDecoration(appContext,
                LinearLayout.VERTICAL, getResources().getDrawable(R.color.divider), false);
        divider.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        recyclerView.addItemDecoration(divider);

        // Load-more fires only when scrolling down (dy > 0), no request is in flight, the server
        // reported has_more, and the list is non-empty. It fires once lastPosition reaches getItemCount() -
        // 4, e.g. getItemCount() = 20 triggers from position 16. The last item's created_at and viewed are
        // the cursor.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                if (lastPosition >= layoutManager.getItemCount() - 4) {
                    if (dy > 0) {
                        if (!loading && Boolean.TRUE.equals(content.getHas_more())) {
                            List<Items_datum> items = content.getItems_data();
                            int size = items.size();
                            if (size > 0) {
                                Items_datum itemsDatum = items.get(size - 1);
                                String cursor = itemsDatum.getCreated_at();
                                int viewed = itemsDatum.getViewed();
                                progressBar.setVisibility(View.VISIBLE);
                                loadNews(category, 2, cursor, false, viewed);
                            }
                        }
                    }
                }
                // The back-to-top button appears past position 10 and hides at 10 or above the
                // top.
                if (lastPosition > 10) {
                    animateShow(backToTopButton, true);
                } else {
                    animateHide(backToTopButton, true);
                }
            }
        });

        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(refreshListener);
        errorContainer = findViewById(R.id.news_item_error_container);
        // Tapping the error panel retries as a first load with the spinner shown.
        errorContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNews(category, 0, "0", true, 0);
            }
        });
        progressBar = findViewById(R.id.news_content_progress);
        moreTipView = findViewById(R.id.tv_news_more);
    }

    @Override
    public void onResult(int msg) {
    }

    /**
     * Does nothing before inflation, when adapter is still null.
     */
    public void clearItems() {
        if (null != adapter && null != content) {
            content.getItems_data().clear();
            content.getBanners().clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_news_up:
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                if (lastPosition > 30) {
                    layoutManager.scrollToPosition(0);
                } else {
                    recyclerView.smoothScrollToPosition(0);
                }
                break;

            default:
                break;
        }
    }

    // opType: 0 = first load, 1 = refresh, 2 = load more
    public void loadNews(String category, final int opType, String cursor, boolean showRefresh, int viewed) {
        if (loading) {
            // a pull while another load runs: the spinner the layout put up is taken down
            setRefreshingState(false, showRefresh);
            return;
        }
        loading = true;
        this.category = category;
        adapter.setCategory(this.category);
        errorContainer.setVisibility(View.GONE);
        setRefreshingState(true, showRefresh);

        final String url = NewsUrls.buildContentUrl(appContext, category, opType, cursor, viewed);

        Logger.info("NewsContentItem", "url:" + url);

        // Sampled before the request is queued. On a first load it suppresses the "recommended"
        // and "no more" tips when a cache entry for this URL already existed.
        hasCache = RequestQueueHolder.getInstance().hasCacheEntry(url);

        Logger.info("NewsContentItem", "hasCache:" + hasCache);

        HttpStringRequest stringRequest = new HttpStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        try {
                            // A null parse result leaves content unchanged, but the spinner and
                            // the loading flag are still reset below.
                            NewsContent newsContent = com.alibaba.fastjson.JSON.parseObject(body,
                                    NewsContent.class);
                            if (newsContent != null) {
                                // Merge rules: 0 replaces both lists, 1 prepends, 2 appends.
                                // has_more is taken from the response only for 0 and 2; a refresh
                                // keeps the previous value.
                                switch (opType) {
                                    case 0:
                                        Logger.info("NewsContentItem", "HasMore:" + newsContent.getHas_more());

                                        content.setHas_more(newsContent.getHas_more());
                                        content.getItems_data().clear();
                                        content.getItems_data().addAll(newsContent.getItems_data());

                                        content.getBanners().clear();
                                        content.getBanners().addAll(newsContent.getBanners());

                                        if (!hasCache) {
                                            if (newsContent.getItems_data().size() > 0) {
                                                showRecommendCount(newsContent.getItems_data().size());
                                            } else {
                                                showNoMoreNews();
                                            }
                                        }

                                        Logger.debug("NewsContentItem", "HasMore " + "OP_TYPE_FIRST:"
                                                + newsContent.getItems_data().size());

                                        break;
                                    case 1:

                                        content.getItems_data().addAll(0,
                                                newsContent.getItems_data());
                                        content.getBanners().addAll(0, newsContent.getBanners());

                                        if (newsContent.getItems_data().size() > 0) {
                                            showRecommendCount(newsContent.getItems_data().size());
                                        } else {
                                            showNoMoreNews();
                                        }

                                        Logger.debug("NewsContentItem", "HasMore " + "OP_TYPE_REFRESH:"
                                                + newsContent.getItems_data().size());
                                        break;
                                    case 2:

                                        Logger.info("NewsContentItem", "HasMore:" + newsContent.getHas_more());

                                        content.setHas_more(newsContent.getHas_more());
                                        List<Items_datum> categoryItems = content.getItems_data();
                                        categoryItems.addAll(categoryItems.size(), newsContent.getItems_data());

                                        List<Object> bannerImgs = content.getBanners();
                                        bannerImgs.addAll(bannerImgs.size(), newsContent.getBanners());

                                        // Hides the footer progress shown by the scroll listener;
                                        // only load-more turns it on.
                                        progressBar.setVisibility(View.GONE);

                                        Logger.debug("NewsContentItem", "HasMore "
                                                + "OP_TYPE_LOAD_MORE:"
                                                + newsContent.getItems_data().size());

                                        break;

                                    default:
                                        break;
                                }
                                // adItems is rebuilt from each response; placeholders from earlier
                                // scans are forgotten.
                                if (adItems.size() > 0) {
                                    adItems.clear();
                                }
                                if (content.getItems_data() != null
                                        && content.getItems_data().size() > 0) {
                                    // index is the position in the full list before anything is
                                    // removed. It is stored as the ad's insert position. loadAd
                                    // runs once per content_id 1, layout 1 item not yet filled.
                                    int index = 0;
                                    List<Items_datum> nonAds = new ArrayList<>();
                                    for (Items_datum itemsDatum : content.getItems_data()) {
                                        if (itemsDatum.getContent_id() == 1
                                                && itemsDatum.getLayout() == 1) {
                                            if (!itemsDatum.isLoadAd()) {
                                                loadAd();
                                                itemsDatum.setAdPosition(index);
                                                adItems.add(itemsDatum);

                                            }
                                        }
                                        // Items with content_id 3 are kept only when the wallpaper
                                        // cache exists and every picked hot word has an image. The
                                        // viewed count set here falls in 2000..2999, since
                                        // Math.random() * 1000 truncates to 0..999. Other
                                        // content_id 3 items are removed after the loop.
                                        if (itemsDatum.getContent_id() == 3) {
                                            if(LockerApplication.hotWordCard != null){
                                                SparseArray<HotWord> hotWords = hotWordManager.pickRandomItems(LockerApplication.hotWordCard.getItems());
                                                if(hotWords != null && hotWordManager.allItemsHaveImage(hotWords)){
                                                    itemsDatum.setSource(appContext.getResources().getString(R.string.app_name));
                                                    itemsDatum.setViewed((int) (Math.random()*1000) + 2000);
                                                    itemsDatum.setHotWordInfo(hotWords);
                                                }else{
                                                    nonAds.add(itemsDatum);
                                                }
                                            }else{
                                                nonAds.add(itemsDatum);
                                            }
                                        }
                                        index++;
                                    }
                                    // Removal happens after the for-each; removing inside it would
                                    // throw ConcurrentModificationException. Unfilled placeholders
                                    // stay out of the list until onAdLoaded puts them back at
                                    // adPosition.
                                    for (Items_datum adItem : adItems) {
                                        if (!adItem.isLoadAd()) {
                                            content.getItems_data().remove(adItem);
                                        }
                                    }
                                    content.getItems_data().removeAll(nonAds);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (com.alibaba.fastjson.JSONException e) {
                            LockerUtils.showDataGuardTip(appContext);
                            showError(opType);
                        }

                        // Reached after success, a null parse result, or a JSONException alike.
                        setRefreshingState(false, showRefresh);
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setRefreshingState(false, showRefresh);
                progressBar.setVisibility(View.GONE);
                loading = false;
                showError(opType);
            }
        });
        RequestQueueHolder.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * A first-load failure shows the tappable error panel. Refresh and load-more failures keep the
     * current items and only show the no-network toast and lock-screen message.
     */
    private void showError(int type) {
        switch (type) {
            case 0:
                Logger.info("NewsContentItem", "type:" + type);
                errorContainer.setVisibility(View.VISIBLE);
                break;
            case 1:
            case 2:
                Logger.info("NewsContentItem", "type:" + type);
                ToastUtils.showToast(appContext, R.string.no_network);

                LockScreenManager.getInstance(appContext).showMessageResource(
                        R.string.no_network);
                break;
            default:
                break;
        }
    }

    /**
     * With show false this is a no-op, so quiet loads never touch the spinner. Posting through
     * handler lets onDetachedFromWindow drop pending updates.
     */
    private void setRefreshingState(final boolean refreshing, final boolean show) {
        if (show) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * The tip hides after 1000 ms. This uses the view's own postDelayed, not handler, so detaching
     * does not cancel it.
     */
    public void showNoMoreNews() {
        moreTipView.setVisibility(View.VISIBLE);
        moreTipView.setText(R.string.no_more_news);
        moreTipView.setAnimation(ViewAnimations.showAnimation());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                moreTipView.setAnimation(ViewAnimations.hideAnimation());
                moreTipView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public void showRecommendCount(int num) {
        String template = getContext().getString(R.string.recommend_news);
        String text = String.format(template, num);
        moreTipView.setVisibility(View.VISIBLE);
        moreTipView.setText(text);
        moreTipView.setAnimation(ViewAnimations.showAnimation());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                moreTipView.setAnimation(ViewAnimations.hideAnimation());
                moreTipView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * The loader is created once and reused until detach nulls it. Every call registers a new
     * listener and requests again.
     */
    private void loadAd() {
        try {
            if (adLoader == null) {
                adLoader = new com.dorlelor.adsdk.adapter.NativeAdManager(appContext, "YOUR_PUBLISHER_ID", "YOUR_SLOT_ID");
            }

            adLoader.setListener(new AdListener() {
                @Override
                public void onAdLoaded(com.dorlelor.adsdk.model.BaseNativeAd nativeAd) {
                    try {
                        Logger.debug("NewsContentItem", "========onAdLoaded=======>>>1:" + nativeAd);
                        adapter.setAdManager(adLoader);
                        if (adItems.size() > 0) {
                            for (Items_datum adItem : adItems) {
                                if (!adItem.isLoadAd()) {
                                    adItem.setLoadAd(true);
                                    adItem.setTitle(nativeAd.getTitle());
                                    List<Img> imgList = new ArrayList<Img>();
                                    Img img = new Img();
                                    img.setUrl(nativeAd.getCoverImageUrl());
                                    imgList.add(img);
                                    adItem.setImg(imgList);
                                    adItem.setDesc(nativeAd.getDescription());
                                    adItem.setSource(nativeAd.getAdCallToAction());
                                    content.getItems_data().add(adItem.getAdPosition(), adItem);
                                    adapter.notifyItemInserted(adItem.getAdPosition());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onAdError(String error) {
                    Logger.debug("NewsContentItem", "========onAdError()=======");
                }

                @Override
                public void onAdClicked() {
                    Logger.debug("NewsContentItem", "========onAdOpened()=======:");

                    // Inside an Activity only a toast is shown. On the lock screen the message is
                    // shown, the message package is set, and the lock screen is stopped.
                    if (getContext() instanceof Activity) {
                        Logger.debug("NewsContentItem", "========is Activity=======:");
                        ToastUtils.showToast(appContext, R.string.open_market);
                    } else {
                        LockScreenManager.getInstance(appContext).showMessageResource(
                                R.string.open_market);
                        LockScreenManager.getInstance(appContext).setMessagePackage(
                                "EXTRA_ADS_URL");
                        LockScreenManager.getInstance(appContext).stopLockScreen();
                    }
                }
            });
            adLoader.startLoading();
        } catch (Exception e) {

        }
    }

    /**
     * Drops pending spinner posts and releases the ad loader, so the next loadAd builds a new one.
     * Also resets the shared hot-word manager.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.info("NewsContentItem", "===onDetachedFromWindow()===");
        //clear all messages and callbacks
        handler.removeCallbacksAndMessages(null);
        if (adLoader != null) {
            adLoader.release();
            adLoader = null;
        }
        if (hotWordManager != null) {
            hotWordManager.reset();
        }
    }

    public void animateShow(View v, boolean animate) {
        animateView(v, true, animate, false);
    }

    public void animateHide(View v, boolean animate) {
        animateView(v, false, animate, false);
    }

    /**
     * Acts only when show differs from shown, unless force is set. If this view has no height yet,
     * the call is deferred to the next pre-draw and rerun with force. force skips the shown check,
     * which was already updated, and uses the real height.
     */
    private void animateView(final View target, final boolean show, final boolean animate,
            final boolean force) {
        if (shown != show || force) {
            shown = show;
            int height = getHeight();
            if (height == 0 && !force) {
                ViewTreeObserver vto = target.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver currentVto = target.getViewTreeObserver();
                            if (currentVto.isAlive()) {
                                // The listener removes itself, so the deferred animation runs
                                // once.
                                currentVto.removeOnPreDrawListener(this);
                            }
                            animateView(target, show, animate, true);
                            return true;
                        }
                    });
                    return;
                }
            }
            // The hidden offset is this layout's height plus its bottom margin, not the target's:
            // height 120 and margin 16 give 136.
            int translationY = show ? 0 : height + getMarginBottom();
            if (animate) {
                com.nineoldandroids.view.ViewPropertyAnimator.animate(target).setInterpolator(interpolator).setDuration(200L).translationY(translationY);
            } else {
                com.nineoldandroids.view.ViewHelper.setTranslationY(target, translationY);
            }

            // On API levels below 11, this view's clickability follows show.
            if (!supportsAnimation()) {
                setClickable(show);
            }
        }
    }

    /**
     * Returns 0 when the layout params carry no margins.
     */
    private int getMarginBottom() {
        int marginBottom = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            marginBottom = ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin;
        }
        return marginBottom;
    }

    private boolean supportsAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
