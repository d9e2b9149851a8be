/*
 * A plain data holder that WallPaperLoader fills field by field from the server's JSON and that
 * the grid and the preview read. Only url, imageUrl, urlPrefix, category, reportUrl and unlocked
 * cross a Parcel, so loaded and hdLoaded start false in every object rebuilt from one.
 */
package com.norvaria.headlines.activity.wallpaper.manager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvaria.headlines.activity.wallpaper.WallpaperFileUtils;

import java.io.File;

/**
 * One online wallpaper as the wallpaper list of the server gives it. Parcelable, so a loaded page
 * can be kept in a fragment's arguments.
 */
public class WallPaper implements Parcelable {

    /** The full-size image. */
    public String url;

    /** The preview image the grid shows; also the key its unlock is stored under. */
    public String imageUrl;

    /** Base of the sized variants, e.g. urlPrefix + "_320x480.jpg". */
    public String urlPrefix;

    /** Server name of the category, one of AppConstants.categories. */
    public String category;

    /** Posted to once the wallpaper is downloaded, so the server counts downloads. */
    public String reportUrl;

    /** Whether the user may open it; set from VunglePrefs, not sent by the server. */
    private boolean unlocked;

    /** Set once the preview has the full image, so it can be saved or applied. */
    public boolean loaded;

    /** Set once the preview page shows the full-size image. */
    public boolean hdLoaded;

    public WallPaper() {
    }

    protected WallPaper(Parcel in) {
        url = in.readString();
        imageUrl = in.readString();
        urlPrefix = in.readString();
        category = in.readString();
        reportUrl = in.readString();
        // Fields are read in the same order writeToParcel writes them. Any nonzero byte means
        // unlocked.
        unlocked = in.readByte() != 0;
    }

    /** Whether the full image was already saved to the download dir. */
    public boolean isDownloaded(Context context) {
        // The file system is checked on every call, so a file deleted outside the app brings the
        // download icon back.
        return new File(WallpaperFileUtils.getDownloadBackgroundFile(context, url)).exists();
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the order the Parcel constructor reads in.
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(urlPrefix);
        dest.writeString(category);
        dest.writeString(reportUrl);
        dest.writeByte((byte) (unlocked ? 1 : 0));
    }

    public static final Creator<WallPaper> CREATOR = new Creator<WallPaper>() {
        @Override
        public WallPaper createFromParcel(Parcel in) {
            return new WallPaper(in);
        }

        @Override
        public WallPaper[] newArray(int size) {
            return new WallPaper[size];
        }
    };
}
