/*
 * Turns a NewsContent item list into RecyclerView rows. getItemViewType maps each item's content
 * id and layout to a view type, createHolder inflates the matching row layout and holder, and
 * bindHolder hands the item to that holder's bind. Holders share the adapter's context, category,
 * ad manager, search template and click tracker, which the setters provide. Taps on news rows and
 * hot words go through openUrl, which picks a browser path by context type and API level.
 */
package com.norvaria.headlines.news;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvivia.android.browserlibrary.BrowserLauncher;
import com.dorlelor.adsdk.adapter.NativeAdManager;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.NewsActivity;
import com.norvaria.headlines.activity.news.NewsCategoryItem;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.hotword.HotWord;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.news.bean.Img;
import com.norvaria.headlines.news.bean.Items_datum;
import com.norvaria.headlines.news.bean.NewsContent;
import com.norvaria.headlines.utils.NetworkUtils;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final NewsContent content;
    /**
     * Category key used only to build the localized title passed to the browser when a news row is
     * tapped.
     */
    private String category;
    private String webpageType = "webpage";
    private NativeAdManager adManager;
    private String searchUrlTemplate;
    /**
     * Called without a null check when a hot word is tapped, so it must be set before hot word
     * rows are shown.
     */
    private HotWordManager clickTracker;

    public NewsListAdapter(Context context, NewsContent content) {
        this.context = context;
        this.content = content;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAdManager(NativeAdManager adManager) {
        this.adManager = adManager;
    }

    /**
     * Template that NetworkUtils.buildSearchUrl fills with a hot word's title when the word's own
     * URL is not used.
     */
    public void setSearchUrlTemplate(String searchUrlTemplate) {
        this.searchUrlTemplate = searchUrlTemplate;
    }

    public void setClickTracker(HotWordManager clickTracker) {
        this.clickTracker = clickTracker;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createHolder returns a BaseHolder subclass for each view type.
        bindHolder((BaseHolder) viewHolder, position);
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_type_news_smallone, parent, false);
                holder = new SmallImageHolder(view);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_type_news_more, parent, false);
                holder = new MoreImagesHolder(view);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_type_ads, parent, false);
                holder = new AdsHolder(view);
                break;

            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_type_hotword, parent, false);
                holder = new HotWordHolder(view);
                break;

            // Covers view type 0 and also 4 (content id 1 with a layout other than 1), so those
            // items render as text-only rows.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_type_news_none, parent, false);
                holder = new NoneHolder(view);
                break;
        }
        return holder;
    }

    public void bindHolder(BaseHolder holder, int position) {
        // The item list is read from content on every call, so this position and getItemCount
        // index the same list. Changes to that list need the usual RecyclerView notify calls.
        Items_datum itemsDatum = content.getItems_data().get(position);
        if (holder instanceof NoneHolder) {
            ((NoneHolder) holder).bind(position, itemsDatum);

        } else if (holder instanceof SmallImageHolder) {
            ((SmallImageHolder) holder).bind(position, itemsDatum);

        } else if (holder instanceof MoreImagesHolder) {
            ((MoreImagesHolder) holder).bind(position, itemsDatum);

        } else if (holder instanceof AdsHolder) {
            ((AdsHolder) holder).bind(position, itemsDatum);

        } else if (holder instanceof HotWordHolder) {
            ((HotWordHolder) holder).bind(position, itemsDatum);
        }
    }

    @Override
    public int getItemCount() {
        return content.getItems_data().size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // Content id 1 gives 3 (ad row) for layout 1, else 4. Content id 3 gives 5 (hot words).
        // Content id 5 gives 1 (one thumbnail) for layouts 1 and 2, 2 (image strip) for layout 3,
        // else 0. Any other content id stays 0. Example: content id 5 with layout 2 gives 1, which
        // createHolder turns into a SmallImageHolder.
        switch (content.getItems_data().get(position).getContent_id()) {
            case 1:
                switch (content.getItems_data().get(position).getLayout()) {
                    case 1:
                        type = 3;
                        break;
                    default:
                        type = 4;
                        break;
                }
                break;

            case 3:
                type = 5;
                break;

            case 5:
                switch (content.getItems_data().get(position).getLayout()) {
                    case 1:
                    case 2:
                        type = 1;
                        break;

                    case 3:
                        type = 2;
                        break;

                    default:
                        type = 0;
                        break;
                }
                break;
        }
        return type;
    }

    /**
     * Shared row parts are the source and view-count texts plus a whole-row click that opens the
     * item's URL. Most subclasses call super.bind first and then fill their own views.
     */
    public class BaseHolder extends RecyclerView.ViewHolder {
        final TextView sourceView;
        final TextView viewCountView;
        final View rootView;
        public BaseHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            sourceView = itemView.findViewById(R.id.tv_news_item_news_source);
            viewCountView = itemView.findViewById(R.id.tv_news_item_news_hots);
        }

        public void bind(int position, final Items_datum itemsDatum) {
            // The listener is replaced on each bind, so a recycled row opens the URL of the item
            // it now shows.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(itemsDatum.getUrl(), NewsCategoryItem.localizeName(context, category));
                }
            });
            sourceView.setText(itemsDatum.getSource());
            // getViewed must be non-null, since its toString result is shown directly.
            viewCountView.setText(itemsDatum.getViewed().toString());
        }

        public void loadImage(String url, ImageView iv) {
            // Inside NewsActivity the image load is tied to that activity through Glide; elsewhere
            // the application context is used.
            if (context instanceof NewsActivity) {
                Glide.with(context).load(url).placeholder(R.drawable.news_content_place_holder).into(iv);
            } else {
                Glide.with(context.getApplicationContext()).load(url).placeholder(R.drawable.news_content_place_holder).into(iv);
            }
        }
    }

    /**
     * Text-only row with a title and description and no image.
     */
    private class NoneHolder extends BaseHolder {

        final TextView titleView;
        final TextView descriptionView;

        public NoneHolder(View view) {
            super(view);
            titleView = itemView.findViewById(R.id.tv_news_item_news_title);
            descriptionView = itemView.findViewById(R.id.tv_news_item_news_description);
        }

        @Override
        public void bind(int position, Items_datum itemsDatum) {
            super.bind(position, itemsDatum);
            titleView.setText(itemsDatum.getTitle());
            descriptionView.setText(itemsDatum.getDesc());
        }
    }

    private class SmallImageHolder extends BaseHolder {
        final TextView titleView;
        final ImageView thumbnailView;

        public SmallImageHolder(View view) {
            super(view);
            titleView = itemView.findViewById(R.id.tv_news_item_news_title);
            thumbnailView = itemView.findViewById(R.id.iv_news_item_news_thumbnail);
        }

        @Override
        public void bind(int position, Items_datum data) {
            super.bind(position, data);

            titleView.setText(data.getTitle());
            // getImg must be non-null. An empty list skips loading and puts the placeholder back
            // in place of a recycled row's picture.
            if (data.getImg().size() > 0) {
                loadImage(data.getImg().get(0).getUrl(), thumbnailView);
            } else {
                Glide.clear(thumbnailView);
                thumbnailView.setImageResource(R.drawable.news_content_place_holder);
            }
        }
    }

    /**
     * Row with a horizontal strip of images, one per entry in getImg.
     */
    private class MoreImagesHolder extends BaseHolder {
        final TextView newsTitle;
        final LinearLayout imageContainer;

        public MoreImagesHolder(View view) {
            super(view);
            imageContainer = itemView.findViewById(R.id.ll_news_item_news_image);
            newsTitle = itemView.findViewById(R.id.tv_news_item_news_title);
        }

        @Override
        public void bind(int position, Items_datum itemsDatum) {
            super.bind(position, itemsDatum);

            newsTitle.setText(itemsDatum.getTitle());
            // Clears views added by an earlier bind, since the holder may be recycled for an item
            // with a different image count.
            imageContainer.removeAllViews();

            try {
                List<Img> urls = itemsDatum.getImg();
                if (urls != null) {
                    int imgMargin = (int) context.getResources().getDimension(R.dimen.news_more_img);
                    for (int i = 0; i < urls.size(); i++) {
                        ImageView iv = new ImageView(context);
                        // A width of 0 with weight 1 gives each image an equal share of the strip
                        // width.
                        iv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageContainer.addView(iv);

                        // A spacer of news_more_img width goes between images but not after the
                        // last, so 3 urls give 5 children: image, spacer, image, spacer, image.
                        if (i != urls.size() - 1) {
                            View view = new View(context);
                            view.setLayoutParams(new LinearLayout.LayoutParams(imgMargin, 0));
                            imageContainer.addView(view);
                        }
                    }

                    int pos = 0;
                    // Walks the children and gives each ImageView the next url while skipping
                    // spacers, so in the 3-url case children 0, 2 and 4 get urls 0, 1 and 2.
                    for (int i = 0; i < imageContainer.getChildCount(); i++) {
                        View v = imageContainer.getChildAt(i);
                        if (v instanceof ImageView) {
                            loadImage(urls.get(pos).getUrl(), (ImageView) v);
                            pos ++;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Native ad row. Its bind does not call super.bind, so the source and view-count views are not
     * set here, and a row tap is forwarded to adBottom instead of opening a URL.
     */
    private class AdsHolder extends BaseHolder {
        final View adBottom;
        final TextView adTitle;
        final TextView adDescription;
        final TextView adButton;
        final ImageView adThumbnail;

        public AdsHolder(View view) {
            super(view);
            adBottom = itemView.findViewById(R.id.ad_bottom);
            adTitle = itemView.findViewById(R.id.tv_news_item_ads_title);
            adDescription = itemView.findViewById(R.id.tv_news_item_ads_description);
            adButton = itemView.findViewById(R.id.resultpage_app_btn_text);
            adThumbnail = itemView.findViewById(R.id.iv_news_item_ads_thumbnail);
        }

        @Override
        public void bind(int position, Items_datum itemsDatum) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adBottom.performClick();
                }
            });
            // The item's source text serves as the ad button label.
            adButton.setText(itemsDatum.getSource());
            adDescription.setText(itemsDatum.getDesc());
            adTitle.setText(itemsDatum.getTitle());
            if (itemsDatum.getImg().size() > 0) {
                loadImage(itemsDatum.getImg().get(0).getUrl(), adThumbnail);
            }

            // adBottom is registered only when an ad manager was set through setAdManager.
            if (adManager != null) {
                adManager.registerView(adBottom);
            }
        }
    }

    /**
     * Row with three hot words, each a layout with an image and keyword that opens a page when
     * tapped.
     */
    private class HotWordHolder extends BaseHolder {

        final LinearLayout hotWordLayoutOne;
        final ImageView hotWordImageOne;
        final TextView hotWordTitleOne;
        final LinearLayout hotWordLayoutTwo;
        final ImageView hotWordImageTwo;
        final TextView hotWordTitleTwo;
        final LinearLayout hotWordLayoutThree;
        final ImageView hotWordImageThree;
        final TextView hotWordTitleThree;

        public HotWordHolder(View view) {
            super(view);
            hotWordLayoutOne = itemView.findViewById(R.id.hot_word_layout_one);
            hotWordImageOne = itemView.findViewById(R.id.hot_word_image_one);
            hotWordTitleOne = itemView.findViewById(R.id.hot_word_title_one);
            hotWordLayoutTwo = itemView.findViewById(R.id.hot_word_layout_two);
            hotWordImageTwo = itemView.findViewById(R.id.hot_word_image_two);
            hotWordTitleTwo = itemView.findViewById(R.id.hot_word_title_two);
            hotWordLayoutThree = itemView.findViewById(R.id.hot_word_layout_three);
            hotWordImageThree = itemView.findViewById(R.id.hot_word_image_three);
            hotWordTitleThree = itemView.findViewById(R.id.hot_word_title_three);
        }

        @Override
        public void bind(int position, Items_datum itemsDatum) {
            super.bind(position, itemsDatum);

            // getHotWordInfo must hold at least three entries; only the first three are shown.
            final HotWord hotword1 = itemsDatum.getHotWordInfo().get(0);
            final HotWord hotword2 = itemsDatum.getHotWordInfo().get(1);
            final HotWord hotword3 = itemsDatum.getHotWordInfo().get(2);

            bindItem(hotWordLayoutOne, hotWordImageOne, hotWordTitleOne, hotword1);
            bindItem(hotWordLayoutTwo, hotWordImageTwo, hotWordTitleTwo, hotword2);
            bindItem(hotWordLayoutThree, hotWordImageThree, hotWordTitleThree, hotword3);
        }

        /**
         * Rebinds one hot word slot: its image, its keyword text and a click listener that
         * captures this word, replaced on each bind.
         */
        private void bindItem(LinearLayout layout, ImageView iv, TextView tv, final HotWord word) {
            loadImage(word.getImage(), iv);
            tv.setText(word.getKeyword());
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String searchUrl = NetworkUtils.buildSearchUrl(searchUrlTemplate, word.getTitle());
                    // The item's own URL is used only when it is non-empty and its type equals
                    // "webpage"; otherwise a search URL is built from the title and the template.
                    String url = TextUtils.isEmpty(word.getUrl()) || !word.getType().equals(webpageType)
                            ? searchUrl : word.getUrl();
                    openUrl(url, word.getTitle());
                    // The tap is reported to clickTracker with title, keyword and image after the
                    // page has been opened.
                    clickTracker.reportSearch(word.getTitle().toString(), word.getKeyword().toString(), word.getImage());
                }
            });
        }
    }

    /**
     * Three paths: inside NewsActivity the browser opens with that context; elsewhere on Lollipop
     * and later it opens with the application context; on older versions LockScreenManager shows
     * its own news browser instead.
     */
    private void openUrl(final String url, String title) {
        if (context instanceof NewsActivity) {
            BrowserLauncher.open(context, url, title);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BrowserLauncher.open(context.getApplicationContext(), url, title);
            } else {
                LockScreenManager.getInstance(context).showNewsBrowser(url, title);
            }
        }
    }
}
