/*
 * Supplies the pager's pages. getView reuses or inflates a news_content view, which must be a
 * NewsContentItem, clears it and starts a fresh load for the page's key. getCount and getPageTitle
 * read the same key list.
 */
package com.norvaria.headlines.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.news.NewsCategoryItem;

import java.util.List;

/**
 * One page per category key; page titles come from NewsCategoryItem.localizeName.
 */
public class NewsPagerAdapter extends RecyclingPagerAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<String> items;

    public NewsPagerAdapter(Context context, List<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        String item = items.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.news_content, viewGroup, false);
        }
        NewsContentItem contentItem = (NewsContentItem) view;
        // Cleared before loading so a recycled page does not show the previous key's items.
        contentItem.clearItems();
        contentItem.loadNews(item, 0, "0", true, 0);
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String name = items.get(position);
        return NewsCategoryItem.localizeName(context, name);
    }
}
