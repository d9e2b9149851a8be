/*
 * A ViewHolder with four optional views, each of which may be null when a layout lacks it, so
 * every bind method checks its view before use. The bind methods can be called in any combination;
 * MessageAdapter calls bind, bindHeader, bindIcon and bindTime in that order. That order lets
 * bindIcon replace the app icon set by bindHeader. loadImage is a helper for image views a
 * subclass finds itself.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.Date;

/**
 * A message card row: icon, title, body text and time. Subclasses find the views they have and
 * choose which parts to bind.
 */
public class MessageHolder extends RecyclerView.ViewHolder {

    public RecyclingImageView icon;
    public TextView titleView;
    public TextView contentView;
    public TextView timeView;

    public MessageHolder(View itemView) {
        super(itemView);
    }

    /**
     * Title and body of the item; the "clear all" row binds no item.
     */
    public void bind(HeadlineItem item, int position) {
        if (item != null) {
            bindContent(item);
        }
    }

    /**
     * Title, and the body text.
     */
    public void bindContent(HeadlineItem item) {
        if (titleView != null) {
            titleView.setText(item.getTitle());
        }
        if (contentView != null) {
            contentView.setText(item.getText());
        }
    }

    /**
     * The app icon with title and body.
     */
    public void bindHeader(HeadlineItem item) {
        if (icon != null) {
            icon.setImageDrawable(item.getIcon());
        }
        bindContent(item);
    }

    /**
     * The notification's own picture (a chat avatar) in place of the app icon, when it has one.
     */
    public void bindIcon(HeadlineItem item) {
        // A recycled bitmap is skipped, so after MessageAdapter.clearBitmaps the app icon remains.
        if (icon != null && item.getBitmap() != null && !item.getBitmap().isRecycled()) {
            icon.setImageBitmap(item.getBitmap());
        }
    }

    /**
     * The time the message arrived, in the phone's 12/24 h format.
     */
    public void bindTime(HeadlineItem item) {
        if (timeView != null) {
            // A timestamp of 0 or below shows the current time instead.
            long time = item.getTimestamp() > 0 ? item.getTimestamp() : System.currentTimeMillis();
            timeView.setText(DateFormat.getTimeFormat(itemView.getContext()).format(new Date(time)));
        }
    }

    /**
     * A preview picture from a URL or file path; an empty one hides the view.
     */
    public void loadImage(Context context, String url, RecyclingImageView imageView) {
        if (imageView == null) {
            return;
        }
        // An empty or null url hides the view; otherwise it is made visible again, since a reused
        // holder may have hidden it.
        if (TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // The image is loaded through Glide into the given view.
        Glide.with(context).load(url).into(imageView);
    }
}
