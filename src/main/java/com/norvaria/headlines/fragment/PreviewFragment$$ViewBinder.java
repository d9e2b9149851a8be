/*
 * Fills PreviewFragment's six annotated view fields by looking up each id in the inflated layout
 * and casting the view to the field's type. It also wires the reload icon to clickReLoading and
 * the item layout to clickItem. The debouncing listeners pass only one of several clicks that
 * arrive close together. unbind nulls all six fields so the fragment stops referencing views that
 * are being released. Each lookup fails with an exception naming the field if the id is absent
 * from the layout.
 */
package com.norvaria.headlines.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.norvaria.headlines.R;
import com.norvaria.headlines.ztui.RecyclingImageView;
import com.norvaria.headlines.ztui.materialdesign.ProgressWheel;

public class PreviewFragment$$ViewBinder<T extends PreviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method only so that a missing-view error explains
    // which binding needed it.
    view = finder.findRequiredView(source, R.id.reload_iv, "field 'mReloadIv' and method 'clickReLoading'");
    target.mReloadIv = (ImageView) finder.castView(view, R.id.reload_iv, "field 'mReloadIv'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReLoading();
      }
    });
    view = finder.findRequiredView(source, R.id.item_preview_iv, "field 'mPreviewIv'");
    target.mPreviewIv = (RecyclingImageView) finder.castView(view, R.id.item_preview_iv, "field 'mPreviewIv'");
    view = finder.findRequiredView(source, R.id.progress_bar_layout, "field 'mLoadingFailFl'");
    target.mLoadingFailFl = (FrameLayout) finder.castView(view, R.id.progress_bar_layout, "field 'mLoadingFailFl'");
    view = finder.findRequiredView(source, R.id.item_hd_iv, "field 'mHDIv'");
    target.mHDIv = (RecyclingImageView) finder.castView(view, R.id.item_hd_iv, "field 'mHDIv'");
    view = finder.findRequiredView(source, R.id.item_layout, "field 'mMainLayout' and method 'clickItem'");
    target.mMainLayout = (FrameLayout) finder.castView(view, R.id.item_layout, "field 'mMainLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickItem();
      }
    });
    view = finder.findRequiredView(source, R.id.item_progress, "field 'mReLoadingPb'");
    target.mReLoadingPb = (ProgressWheel) finder.castView(view, R.id.item_progress, "field 'mReLoadingPb'");
  }

  /**
   * Listeners are not removed here; nulling the fields is all unbind does.
   */
  @Override public void unbind(T target) {
    target.mReloadIv = null;
    target.mPreviewIv = null;
    target.mLoadingFailFl = null;
    target.mHDIv = null;
    target.mMainLayout = null;
    target.mReLoadingPb = null;
  }
}
