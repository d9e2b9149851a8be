package com.norvaria.headlines.activity.lockstyle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseFragment;

/**
 * The lock-style tab: the main-screen styles of the lock screen, the one in use marked.
 * Style i of the built-in ones is UNLOCK_MODE i with MAIN_SCREEN_STYLE 0.
 */
public class LockStyleFragment extends BaseFragment {
    private static final int[] STYLE_NAMES = {R.string.lock_style_vertical, R.string.lock_style_horizontal};
    private static final int[] STYLE_PREVIEWS = {R.drawable.style_vertical_preview, R.drawable.style_horizontal_preview};

    private StyleAdapter styleAdapter;

    public static LockStyleFragment newInstance(boolean needUpdate) {
        LockStyleFragment fragment = new LockStyleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_NEED_UPDATE", needUpdate);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, R.layout.fragment_lock_style);
        GridView grid = (GridView) view.findViewById(R.id.grid_lock_style);
        grid.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_navigation_height));
        styleAdapter = new StyleAdapter();
        grid.setAdapter(styleAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the style may have been changed on another screen
        styleAdapter.notifyDataSetChanged();
    }

    private class StyleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return STYLE_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return STYLE_NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_main_style, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.iv_style_preview)).setImageResource(STYLE_PREVIEWS[position]);
            ((TextView) convertView.findViewById(R.id.tv_style_name)).setText(STYLE_NAMES[position]);
            boolean current = prefs.getInt("MAIN_SCREEN_STYLE") == 0 && prefs.getInt("UNLOCK_MODE") == position;
            convertView.findViewById(R.id.iv_style_selected).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
