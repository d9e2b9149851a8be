/*
 * Builds the blur page of the style editor in code: a white title over a seek bar from 0 to 100
 * that starts at the value passed to newInstance. The bar reports to the hosting WallpaperActivity
 * only when a touch ends, so dragging by itself triggers no work there.
 */
package com.norvaria.headlines.activity.lockstyle;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.WallpaperActivity;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * The settings page of the slide-style editor: the background blur (0 to 100). Each change
 * re-blurs the editor's background; the host saves it on apply.
 */
public class SettingFragment extends Fragment {

    /**
     * Create the fragment through this factory. onCreateView reads EXTRA_BLUR_PROGRESS from the
     * arguments, and getArguments is null for an instance made with the plain constructor.
     */
    public static SettingFragment newInstance(int blurProgress) {
        SettingFragment fragment = new SettingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_BLUR_PROGRESS", blurProgress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelOffset(R.dimen.style_setting_padding);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getActivity());
        title.setText(R.string.style_background_blur);
        title.setTextColor(Color.WHITE);
        layout.addView(title);
        DiscreteSeekBar seekBar = new DiscreteSeekBar(getActivity());
        seekBar.setId(R.id.sb_style_blur);
        seekBar.setMax(100);
        seekBar.setProgress(getArguments().getInt("EXTRA_BLUR_PROGRESS"));
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            // Only the value left when the finger lifts is sent, and a value set in code never
            // reaches the host. The cast requires the host activity to be a WallpaperActivity, or
            // a ClassCastException is thrown.
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                ((WallpaperActivity) getActivity()).setBlurProgress(seekBar.getProgress());
            }
        });
        layout.addView(seekBar);
        return layout;
    }
}
