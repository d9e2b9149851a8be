/*
 * Shows one built-in category's pattern skins as a grid and reports a tap to the host activity.
 * The host must be a BasePatternActivity, or the cast in the click listener fails. The category
 * travels in the fragment arguments set by newInstance, so it is read again whenever the view is
 * rebuilt.
 */
package com.norvaria.headlines.activity.password.pattern;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.AppConstants;

/**
 * The built-in skins of one pattern category; a tap previews the skin.
 */
public class LocalPatternFragment extends Fragment {
    private int category;

    public static LocalPatternFragment newInstance(int category) {
        LocalPatternFragment fragment = new LocalPatternFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        category = getArguments().getInt("category");
        // Each row is one skin's resource ids. The grid shows index 0 of it, so every row needs at
        // least one id.
        final int[][] skins = AppConstants.defaultPatternResources[category];
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_pattern_grid, container, false);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return skins.length;
            }

            @Override
            public Object getItem(int position) {
                return skins[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused and only its image is replaced.
                ImageView view = (ImageView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_skin, parent, false));
                view.setImageResource(skins[position][0]);
                return view;
            }
        });
        // The host gets the category and the grid position, which is the row index into that
        // category's skins; for example, the third cell of category 2 gives (2, 2).
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((BasePatternActivity) getActivity()).onLocalPatternSelected(category, position);
            }
        });
        return grid;
    }
}
