/*
 * Binds the wallpaper preview screen's views onto the target activity's fields using Butter Knife,
 * and sends clicks on six of those views to the activity's click methods. The constructor looks up
 * each view by id under the given root, casts it, and stores it on the target. For each clickable
 * view it also keeps a private reference and attaches a debouncing listener. unbind reverses all
 * of this: it clears the target's fields, detaches every listener and drops the target, so a
 * second call fails.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.headlines.R;
import com.norvaria.headlines.ztui.LockPluginCalendarView;

/**
 * T lets a subclass of the activity reuse these bindings; target stays non-null exactly while the
 * bindings are live, and unbind uses that as its check.
 */
public class WallpaperOLPreviewActivity_ViewBinding<T extends WallpaperOLPreviewActivity> implements Unbinder {
  protected T target;

  /**
   * Each clickable view gets its own field only so unbind can later remove its listener; views
   * without a click method need no such field.
   */
  private View titleView;

  private View rightView;

  private View leftView;

  private View downloadView;

  private View setWallpaperView;

  private View shareView;

  @UiThread
  public WallpaperOLPreviewActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, quoting the description, if the id is
    // missing under source or the view has a different type, so every bound field is non-null once
    // this constructor returns.
    target.mViewPaper = Utils.findRequiredViewAsType(source, R.id.wallpaper_pager, "field 'mViewPaper'", ViewPager.class);
    target.mTitleLl = Utils.findRequiredViewAsType(source, R.id.title_ll, "field 'mTitleLl'", LinearLayout.class);
    target.mBottomLl = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field 'mBottomLl'", LinearLayout.class);
    // A view that is both a field and a click target is fetched once and then cast, so the field
    // and the listener share one instance; the description names both uses for the error message.
    View titleView = Utils.findRequiredView(source, R.id.title_tv, "field 'mTitleTv' and method 'clickTitle'");
    target.mTitleTv = Utils.castView(titleView, R.id.title_tv, "field 'mTitleTv'", TextView.class);
    this.titleView = titleView;
    // The anonymous listener captures target, so the view keeps the activity reachable until
    // unbind clears the listener. DebouncingOnClickListener drops clicks that arrive in quick
    // succession, so a double tap does not run clickTitle twice.
    titleView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickTitle();
      }
    });
    target.mPluginCalendarView = Utils.findRequiredViewAsType(source, R.id.plugin_calendar, "field 'mPluginCalendarView'", LockPluginCalendarView.class);
    View rightView = Utils.findRequiredView(source, R.id.wallpaper_right, "field 'mRightIv' and method 'clickRight'");
    target.mRightIv = Utils.castView(rightView, R.id.wallpaper_right, "field 'mRightIv'", ImageView.class);
    this.rightView = rightView;
    rightView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickRight();
      }
    });
    target.mToolbarRl = Utils.findRequiredViewAsType(source, R.id.wallpaper_tool_bar_rl, "field 'mToolbarRl'", RelativeLayout.class);
    View leftView = Utils.findRequiredView(source, R.id.wallpaper_left, "field 'mLeftIv' and method 'clickLeft'");
    target.mLeftIv = Utils.castView(leftView, R.id.wallpaper_left, "field 'mLeftIv'", ImageView.class);
    this.leftView = leftView;
    leftView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLeft();
      }
    });
    View downloadView = Utils.findRequiredView(source, R.id.wallpaper_download, "field 'mDownloadIv' and method 'clickDownload'");
    target.mDownloadIv = Utils.castView(downloadView, R.id.wallpaper_download, "field 'mDownloadIv'", ImageView.class);
    this.downloadView = downloadView;
    downloadView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDownload();
      }
    });
    View setWallpaperView = Utils.findRequiredView(source, R.id.wallpaper_click, "field 'mSetWallpaperIv' and method 'clickWallpaper'");
    target.mSetWallpaperIv = Utils.castView(setWallpaperView, R.id.wallpaper_click, "field 'mSetWallpaperIv'", ImageView.class);
    this.setWallpaperView = setWallpaperView;
    setWallpaperView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickWallpaper();
      }
    });
    View shareView = Utils.findRequiredView(source, R.id.wallpaper_share, "field 'mShareIv' and method 'clickShare'");
    target.mShareIv = Utils.castView(shareView, R.id.wallpaper_share, "field 'mShareIv'", ImageView.class);
    this.shareView = shareView;
    shareView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickShare();
      }
    });
    // The two loading containers have no click method, so unbind only nulls them.
    target.mLoadingFl = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'mLoadingFl'", FrameLayout.class);
    target.mLoadingLl = Utils.findRequiredViewAsType(source, R.id.loading_ll, "field 'mLoadingLl'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran; throwing here stops the view fields below, already
    // nulled by the first call, from being dereferenced.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the target's fields lets the views be released even if the activity object outlives
    // its layout.
    target.mViewPaper = null;
    target.mTitleLl = null;
    target.mBottomLl = null;
    target.mTitleTv = null;
    target.mPluginCalendarView = null;
    target.mRightIv = null;
    target.mToolbarRl = null;
    target.mLeftIv = null;
    target.mDownloadIv = null;
    target.mSetWallpaperIv = null;
    target.mShareIv = null;
    target.mLoadingFl = null;
    target.mLoadingLl = null;

    // Removing each listener breaks the link from the view back to target made by the captured
    // listener; the private field is then nulled as well.
    titleView.setOnClickListener(null);
    titleView = null;
    rightView.setOnClickListener(null);
    rightView = null;
    leftView.setOnClickListener(null);
    leftView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
    setWallpaperView.setOnClickListener(null);
    setWallpaperView = null;
    shareView.setOnClickListener(null);
    shareView = null;

    // Set last, so target becomes null only after every field and listener has been cleared.
    this.target = null;
  }
}
