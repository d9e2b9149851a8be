/*
 * Renders a card of trending search words into a given view and handles taps on it. bind passes
 * the card to renderCard, which picks 10 random words with pickRandomItems. It then draws either a
 * 3x3 image grid or four rows of two coloured text cells, or an error row when fewer than 10 words
 * exist. Taps go through launchSearch, which opens a browser on a direct link or a built search
 * URL, and reportSearch, which posts the tap to an analytics endpoint. Set layoutStyle before
 * bind, because renderCard reads it on each render.
 */
package com.norvaria.headlines.lockscreen.hotword;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.SearchActivity;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.utils.NetworkUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HotWordCardView {
    private Context          context;
    private LayoutInflater   inflater;
    private View             container;
    private String           baseUrl;
    /**
     * Only words whose type equals this value may open their own url; all others open a search on
     * their title.
     */
    private String           sourceType="webpage";
    /**
     * With 2, renderCard shows the search box seeded with a word; any other value shows the card
     * title and a refresh button.
     */
    private int              layoutStyle=1;
    /**
     * Index 0 is the neutral cell background: shuffleColors gives it to one cell in every row and
     * spreads indices 1 to 5 over the other cells.
     */
    private int[]            bgColors = { R.color.hot_word_text_bg_1, R.color.hot_word_text_bg_2,
                                         R.color.hot_word_text_bg_3, R.color.hot_word_text_bg_4,
                                         R.color.hot_word_text_bg_5, R.color.hot_word_text_bg_6};

    public HotWordCardView(Context context, View container, String baseUrl  ) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.container = container;
        this.baseUrl = baseUrl;
    }

    public void setLayoutStyle(int layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public void bind(HotWordCard cardData) {
        renderCard(container, cardData);
    }

    private void bindImageItem(LinearLayout pane, ImageView imageView,
                               TextView titleView, final HotWord hotWord) {
        // With no network the cell gets no image, keyword or click listener and keeps its inflated
        // look.
        if(NetworkUtils.isNetworkAvailable(context)) {
            Glide.with(context).load(hotWord.getImage())
                    .into(imageView);
            titleView.setText(hotWord.getKeyword());
            pane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String query = NetworkUtils.buildSearchUrl(baseUrl, hotWord.getTitle());
                    // Example: with an empty url, or a type of "news" instead of "webpage", the
                    // title is sent to buildSearchUrl with baseUrl; a "webpage" word with a url
                    // opens that url directly.
                    String url = (TextUtils.isEmpty(hotWord.getUrl()) || !hotWord.getType().equals(sourceType)) ? query : hotWord.getUrl();
                    launchSearch(url, hotWord.getTitle());
                    // The tap is reported after the browser is launched, and a failed report does
                    // not undo the launch.
                    reportSearch(hotWord.getTitle().toString(), hotWord.getKeyword().toString(),hotWord.getImage());
                }
            });
        }
    }

    private void bindTextItem(RelativeLayout pane, TextView titleView,
                              final HotWord hotWord, int columnId, int bgColorId) {
        titleView.setText(hotWord.getKeyword());
        // Cells on any background except the first get text_color_0; cells on the first keep the
        // colour from the layout.
        if(bgColors[bgColorId] != R.color.hot_word_text_bg_1){
            titleView.setTextColor(context.getResources().getColor(R.color.text_color_0));
        }
        // mutate() gives this pane its own drawable state, so recolouring does not change other
        // views that share the background resource.
        GradientDrawable bgDrawable=(GradientDrawable)pane.getBackground().mutate();
        bgDrawable.setColor(context.getResources().getColor(bgColors[bgColorId]));
        pane.setBackgroundDrawable(bgDrawable);
        // The weight is the reciprocal of the title length, so shorter titles take more of the
        // row: a 4-character title gets 0.25 and a 2-character one gets 0.5. An empty title gets
        // 1.
        float weight = hotWord.getTitle().length() > 0 ? (1.0f / (float)hotWord.getTitle().length()) : 1;
        // Half the dimension goes on each side, so the two cells of a row meet with one full
        // hot_word_margin between them.
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.hot_word_margin)/2;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)pane.getLayoutParams();
        params.weight = weight;
        // Column 1 takes only a right inner margin and column 2 only a left one, so both cells
        // stay flush with the row edges.
        if(columnId == 1){
            params.setMargins(0,margin,margin,margin);
        }else{
            params.setMargins(margin,margin,0,margin);
        }
        pane.setLayoutParams(params);
        pane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = NetworkUtils.buildSearchUrl(baseUrl, hotWord.getTitle());
                String url = (TextUtils.isEmpty(hotWord.getUrl()) || !hotWord.getType().equals(sourceType)) ? query : hotWord.getUrl();
                launchSearch(url, hotWord.getTitle());
                reportSearch(hotWord.getTitle().toString(), hotWord.getKeyword().toString(),hotWord.getImage());
            }
        });

    }

    private void renderCard(final View view, final HotWordCard cardData) {

        SparseArray<HotWord> items = null;
        String title = "";
        // A null card leaves items null, which leads to the error row below.
        if(cardData != null){
            // Every render draws a new random pick, so calling renderCard again on the same card
            // shuffles the words.
            items = pickRandomItems(cardData.getItems());
            title = cardData.getTitle();
        }

        final View searchView = view.findViewById(R.id.view_search);
        TextView wordTitle = view.findViewById(R.id.hot_word_card_title);
        final View refreshButton =  view.findViewById(R.id.hot_word_card_refresh);
        LinearLayout container = view.findViewById(R.id.hot_word_layout);
        // Rows are cleared first because refresh renders into the same container again; without
        // this, each refresh would stack more rows.
        container.removeAllViews();
        if (items != null) {
            if (layoutStyle == 2) {
                searchView.setVisibility(View.VISIBLE);
                final EditText searchEdit = searchView.findViewById(R.id.solo_scene_search_edit);
                // Key 9 of the 10 picked words seeds the box; both grids below use only keys 0 to
                // 8, so this word is not also shown as a cell.
                searchEdit.setText(items.get(9).getTitle());
                searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // IME_NULL also covers the hardware Enter key, so Enter, Done and Next all
                        // start the search.
                        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT) {
                            String url = NetworkUtils.buildSearchUrl(baseUrl, searchEdit.getText().toString());
                            launchSearch(url, searchEdit.getText().toString());
                            reportSearch(searchEdit.getText().toString(), searchEdit.getText().toString(),"");
                            return true;
                        }
                        return false;
                    }
                });
                // The current text of the box is read when tapped, so edits made by the user are
                // searched rather than the seeded word.
                searchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = NetworkUtils.buildSearchUrl(baseUrl, searchEdit.getText().toString());
                        launchSearch(url, searchEdit.getText().toString());
                        reportSearch(searchEdit.getText().toString(), searchEdit.getText().toString(), "");
                    }
                });
            } else {
                wordTitle.setVisibility(View.VISIBLE);
                wordTitle.setText(title);

                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // The button spins one full turn in 300 ms while the cards are rebuilt at
                        // once; the new cells do not wait for the spin to finish.
                        ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float r = (Float) valueAnimator.getAnimatedValue();
                                refreshButton.setRotation(r);
                            }
                        });
                        animator.setDuration(300);
                        animator.start();
                        HotWordCardView.this.renderCard(view, cardData);
                    }
                });
            }
            //图片模式
            if (allItemsHaveImage(items)) {
                // Each row i takes keys 3i, 3i+1 and 3i+2, so row 1 shows keys 3, 4 and 5, and the
                // three rows use keys 0 to 8.
                for (int i = 0; i < 3; i++) {
                    HotWord one = items.get(i * 3 + 0);
                    HotWord two = items.get(i * 3 + 1);
                    HotWord three = items.get(i * 3 + 2);
                    LinearLayout layout = (LinearLayout) inflateLayout(R.layout.item_hot_word_image);
                    bindImageItem(layout.findViewById(R.id.hot_word_layout_one),
                            layout.findViewById(R.id.hot_word_image_one),
                            layout.findViewById(R.id.hot_word_title_one), one);
                    bindImageItem(layout.findViewById(R.id.hot_word_layout_two),
                            layout.findViewById(R.id.hot_word_image_two),
                            layout.findViewById(R.id.hot_word_title_two), two);
                    bindImageItem(layout.findViewById(R.id.hot_word_layout_three),
                            layout.findViewById(R.id.hot_word_image_three),
                            layout.findViewById(R.id.hot_word_title_three), three);
                    container.addView(layout);
                }
            }
            //文字模式
            else {
                // A size of 7 yields an 8-entry array, one colour index for each of the eight
                // cells in the loop below.
                int bgColorIndex[] = shuffleColors(7);
                // The loop runs for i = 0, 2, 4 and 6, filling four rows from keys 0 to 7; key 8
                // is not shown in text mode.
                for (int i = 0; i + 2 <= 9; i = i + 2) {
                    HotWord one = items.get(i);
                    HotWord two = items.get(i + 1);
                    LinearLayout layout = (LinearLayout) inflateLayout(R.layout.item_hot_word_text);
                    bindTextItem(layout.findViewById(R.id.hot_word_layout_one),
                            layout.findViewById(R.id.hot_word_title_one), one, 1,bgColorIndex[i]);
                    bindTextItem(layout.findViewById(R.id.hot_word_layout_two),
                            layout.findViewById(R.id.hot_word_title_two), two, 2,bgColorIndex[i+1]);
                    container.addView(layout);
                }
            }
        }else {
            // These null checks cover layouts that lack one of the optional header views on the
            // error path.
            if(searchView != null)
                searchView.setVisibility(View.GONE);
            if(wordTitle != null)
            wordTitle.setVisibility(View.GONE);
            if(refreshButton != null)
            refreshButton.setVisibility(View.GONE);
            LinearLayout layout= (LinearLayout)inflateLayout(R.layout.item_hot_word_error);
            container.addView(layout);
        }
    }

    /**
     * Needs at least 10 entries under keys 0 to size-1 and returns null otherwise, which
     * renderCard treats as an error. It picks 10 distinct positions and stores them under new keys
     * 0 to 9.
     */
    private SparseArray<HotWord> pickRandomItems(SparseArray<HotWord> items){
        if (items == null || items.size() < 10)
            return null;
        SparseArray<HotWord> newItems = new SparseArray<>();
        boolean[] flags = new boolean[items.size()];
        for (int i = 0; i < 10; i++) {
            // Taken positions are redrawn until a free one appears; with at least 10 entries there
            // is always a free one, so the loop ends.
            int index = new Random().nextInt(items.size());
            while (flags[index]) {
                index = new Random().nextInt(items.size());
            }
            flags[index] = true;
            newItems.append(i, items.get(index));
        }
        return newItems;
    }

    /**
     * Only keys 0 to 8 are checked, since the image grid shows only those nine words.
     */
    private boolean allItemsHaveImage(SparseArray<HotWord> items) {
        for(int i = 0;i<9;i++){
            if(!items.get(i).hasImage())
                return false;
        }
        return true;
    }

    /**
     * Inside SearchActivity the browser opens with that activity. Elsewhere on Lollipop and newer
     * it opens with the application context; older versions open it through LockScreenManager.
     */
    public void launchSearch(String url, String title) {
        if (context instanceof SearchActivity) {
            com.talvivia.android.browserlibrary.BrowserLauncher.open(context, url,title);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                com.talvivia.android.browserlibrary.BrowserLauncher.open(context.getApplicationContext(), url,title);
            } else {
                LockScreenManager.getInstance(context).showNewsBrowser(url  , title);
            }
        }
    }

    private View inflateLayout(int layoutId) {
        // The row is inflated with no parent, so it stays detached until renderCard adds it to the
        // container.
        return inflater.inflate(layoutId, null);
    }

    @SuppressLint("UseValueOf")
    private int[] shuffleColors(int size){
        int[] bgColors = new int[size + 1];
        int col[] = new int[2];
        int bgColorSize = new Integer(this.bgColors.length).intValue();
        boolean[] flags = new boolean[this.bgColors.length];
        for (int i = 0; i+2 <= size+1; i = i+2) {
            int index = new Random().nextInt(bgColorSize);

            // Index 0 is kept for the partner cell, and used indices are skipped so no two pairs
            // share a tint.
            while (index == 0 || flags[index]) {
                index = new Random().nextInt(bgColorSize);
            }
            flags[index] = true;
            col[0]= index;
            col[1]=0;
            int indexCol = new Random().nextInt(col.length);
            bgColors[i] = col[indexCol];
            if(indexCol == 0){
                bgColors[i+1] = col[indexCol+1];
            }else{
                bgColors[i+1] = col[indexCol-1];
            }
        }

        return bgColors;
    }

    /**
     * Posts the tap as form fields with a fixed product name. The response and any error are
     * ignored, and exceptions raised while building or queueing the request are swallowed, so
     * reporting never affects navigation.
     */
    public void reportSearch(final String title, final String query, final String image) {
        try {
            StringRequest stringRequest = new StringRequest(
                    1, "http://api1.backend.example/analytics/search/hotword",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("title", title);
                    params.put("keyword", query);
                    // Searches from the search box pass an empty image, so their report has no
                    // image field.
                    if(!TextUtils.isEmpty(image)) {
                        params.put("image", image);
                    }
                    params.put("product", "sample_app");
                    return params;
                }
            };
            RequestQueueHolder.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            // reporting is best effort
        }
    }
}
