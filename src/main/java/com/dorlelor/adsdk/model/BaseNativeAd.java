/*
 * Plain holder of seven strings with getters and setters, plus two Glide helpers that load the
 * icon or cover url into an ImageView. Every field starts as null and is protected, so subclasses
 * and classes in this package can set them directly. The icon and click url have no getter, and
 * the click url has no setter, so outside callers read only the title, description, cover, call to
 * action and network name.
 */
package com.dorlelor.adsdk.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Fields common to the ads of every network. Adapters fill them through the setters, NativeAd
 * directly from its JSON.
 */
public class BaseNativeAd {
    protected String mTitle;
    protected String mDescription;
    protected String mClickUrl;
    protected String mIconUrl;
    protected String mCoverImageUrl;
    protected String mCallToAction;
    protected String mNetworkName;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        mCoverImageUrl = coverImageUrl;
    }

    public String getAdCallToAction() {
        return mCallToAction;
    }

    public void setCallToAction(String callToAction) {
        mCallToAction = callToAction;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public void setNetworkName(String networkName) {
        mNetworkName = networkName;
    }

    /**
     * Loads the cover image into imageView. Does nothing when the ad has no cover.
     */
    public void displayCoverImage(Context context, ImageView imageView) {
        if (!TextUtils.isEmpty(mCoverImageUrl)) {
            // TextUtils.isEmpty covers both null and empty, and in that case the ImageView keeps
            // whatever it showed before. Glide.with(context) ties the load to that context's
            // lifecycle.
            Glide.with(context).load(mCoverImageUrl).into(imageView);
        }
    }

    /**
     * Loads the icon into imageView. Does nothing when the ad has no icon.
     */
    public void displayIcon(Context context, ImageView imageView) {
        if (!TextUtils.isEmpty(mIconUrl)) {
            // Same check as the cover, so a recycled ImageView keeps its old icon when this ad has
            // none.
            Glide.with(context).load(mIconUrl).into(imageView);
        }
    }
}
