/*
 * Binds a preview page's views onto the target fragment's fields using Butter Knife, and sends
 * clicks on the reload icon and the item layout to clickReLoading and clickItem. The constructor
 * fetches and casts each view by id and attaches debouncing listeners. unbind clears the fields,
 * detaches both listeners and drops the target, and it throws if called again.
 */
package com.norvaria.headlines.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvaria.headlines.R;
import com.norvaria.headlines.ztui.RecyclingImageView;
import com.norvaria.headlines.ztui.materialdesign.ProgressWheel;

public class PreviewFragment_ViewBinding<T extends PreviewFragment> implements Unbinder {
  protected T target;

  private View reloadView;

  private View itemLayoutView;

  @UiThread
  public PreviewFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // One lookup serves both the field cast and the listener; a missing or wrongly typed view
    // throws IllegalStateException naming the field.
    View reloadView;
    reloadView = Utils.findRequiredView(source, R.id.reload_iv, "field 'mReloadIv' and method 'clickReLoading'");
    target.mReloadIv = Utils.castView(reloadView, R.id.reload_iv, "field 'mReloadIv'", ImageView.class);
    this.reloadView = reloadView;
    reloadView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickReLoading();
      }
    });
    target.mPreviewIv = Utils.findRequiredViewAsType(source, R.id.item_preview_iv, "field 'mPreviewIv'", RecyclingImageView.class);
    // The field name and the layout id differ here, so a change to either must keep the id
    // progress_bar_layout in the layout.
    target.mLoadingFailFl = Utils.findRequiredViewAsType(source, R.id.progress_bar_layout, "field 'mLoadingFailFl'", FrameLayout.class);
    target.mHDIv = Utils.findRequiredViewAsType(source, R.id.item_hd_iv, "field 'mHDIv'", RecyclingImageView.class);
    View itemLayoutView;
    itemLayoutView = Utils.findRequiredView(source, R.id.item_layout, "field 'mMainLayout' and method 'clickItem'");
    target.mMainLayout = Utils.castView(itemLayoutView, R.id.item_layout, "field 'mMainLayout'", FrameLayout.class);
    this.itemLayoutView = itemLayoutView;
    itemLayoutView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickItem();
      }
    });
    target.mReLoadingPb = Utils.findRequiredViewAsType(source, R.id.item_progress, "field 'mReLoadingPb'", ProgressWheel.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared; throwing here keeps the null view
    // fields below from being dereferenced.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mReloadIv = null;
    target.mPreviewIv = null;
    target.mLoadingFailFl = null;
    target.mHDIv = null;
    target.mMainLayout = null;
    target.mReLoadingPb = null;

    // Detaching the listeners drops the references they hold to the fragment through the captured
    // target.
    reloadView.setOnClickListener(null);
    reloadView = null;
    itemLayoutView.setOnClickListener(null);
    itemLayoutView = null;

    this.target = null;
  }
}
