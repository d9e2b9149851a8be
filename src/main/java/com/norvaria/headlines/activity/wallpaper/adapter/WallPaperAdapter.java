/*
 * Shows the items in a RecyclerView with one extra footer position after the last wallpaper, so
 * when the list is not empty, position items.size() is always the footer. Binding the footer
 * drives paging. In the normal state every bind calls moreCallback.onRetry, while hasMore,
 * FOOTER_NO_MORE and FOOTER_ERROR stop that. setFooterState rebinds only the footer. A tap on the
 * footer in the error state resets it to normal and rebinds it, which asks for the page again.
 */
package com.norvaria.headlines.activity.wallpaper.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of online wallpaper previews with a "more" row at the end. The "more" row loads the next
 * page when it comes into view, says when there is no more, and after an error retries on a tap.
 */
public class WallPaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** getItemType of a wallpaper. */
    public static final int TYPE_ITEM = 1;
    /** getItemType of the "more" row, which spans the whole width. */
    public static final int TYPE_MORE = 2;

    /** setFooterState: more pages may follow. */
    public static final int FOOTER_NORMAL = 0;
    /** setFooterState: the last page has been loaded. */
    public static final int FOOTER_NO_MORE = 1;
    /** setFooterState: the last page failed; a tap retries it. */
    public static final int FOOTER_ERROR = 2;

    public interface AdapterCallback {
        void onItemClick(int position, View v);

        /** Asks for the next page, or again for the page that failed. */
        void onRetry();
    }

    private Activity activity;
    private LayoutInflater inflater;
    private AdapterCallback itemCallback;
    /**
     * Only onRetry is called on this callback, and only onItemClick on itemCallback.
     */
    private AdapterCallback moreCallback;
    private ArrayList<WallPaper> items = new ArrayList<WallPaper>();
    /**
     * Must be set through setMoreLayout before the footer row is first created.
     */
    private int moreLayout;
    private int footerState = FOOTER_NORMAL;

    /**
     * True once the server has said there are no more pages, so the "more" row stops asking for
     * them. Refreshing sets it back to false.
     */
    private boolean hasMore;

    /**
     * Taps on a wallpaper go to itemCallback.onItemClick; the "more" row asks moreCallback.onRetry
     * for the next page.
     */
    public WallPaperAdapter(Activity activity, AdapterCallback itemCallback, AdapterCallback moreCallback) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.itemCallback = itemCallback;
        this.moreCallback = moreCallback;
    }

    public void setMoreLayout(int layoutId) {
        moreLayout = layoutId;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setFooterState(int state) {
        footerState = state;
        // With no items there is no footer row to update. Index items.size() is the footer, for
        // example 18 after one page of 18.
        if (!items.isEmpty()) {
            notifyItemChanged(items.size());
        }
    }

    public int getItemType(int position) {
        // Any position at or past items.size() counts as the footer.
        return position < items.size() ? TYPE_ITEM : TYPE_MORE;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The adapter's own list; callers copy it or store it as it is. */
    public List<WallPaper> getItems() {
        return items;
    }

    public WallPaper getItem(int position) {
        return items.get(position);
    }

    public void addItems(List<WallPaper> wallPapers) {
        items.addAll(wallPapers);
        // notifyDataSetChanged also rebinds the footer, which asks for another page again if it is
        // in the normal state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // the "more" row only follows a non-empty grid
        return items.isEmpty() ? 0 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            return new MoreHolder(inflater.inflate(moreLayout, parent, false));
        }
        return new ItemHolder(inflater.inflate(R.layout.item_wallpaper_online, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MoreHolder) {
            bindMore((MoreHolder) holder);
            return;
        }
        ItemHolder itemHolder = (ItemHolder) holder;
        // centerCrop fills the grid cell. Glide drops the earlier request when a recycled holder's
        // image view gets a new load.
        Glide.with(activity).load(items.get(position).imageUrl).centerCrop().into(itemHolder.image);
    }

    private void bindMore(MoreHolder holder) {
        // hasMore takes priority over the error state. Once it is set, the footer shows "no more"
        // and never asks for a page.
        if (hasMore || footerState == FOOTER_NO_MORE) {
            holder.progress.setVisibility(View.GONE);
            holder.text.setText(R.string.wallpaper_load_nomore);
        } else if (footerState == FOOTER_ERROR) {
            holder.progress.setVisibility(View.GONE);
            holder.text.setText(R.string.wallpaper_load_error);
        } else {
            holder.progress.setVisibility(View.VISIBLE);
            holder.text.setText(R.string.wallpaper_load_more);
            // The row is in view: the next page is wanted.
            moreCallback.onRetry();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RecyclingImageView image;

        ItemHolder(View itemView) {
            super(itemView);
            image = (RecyclingImageView) itemView.findViewById(R.id.iv_wallpaper);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION occurs while the layout is being updated, and such a tap is dropped.
            if (position != RecyclerView.NO_POSITION) {
                itemCallback.onItemClick(position, v);
            }
        }
    }

    private class MoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ProgressBar progress;
        TextView text;

        MoreHolder(View itemView) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.pb_more);
            text = (TextView) itemView.findViewById(R.id.tv_more);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only an error footer reacts to a tap. bindMore then shows the spinner and calls
            // onRetry.
            if (footerState == FOOTER_ERROR && !hasMore) {
                footerState = FOOTER_NORMAL;
                bindMore(this);
            }
        }
    }
}
