package com.norvaria.headlines.activity.password.pattern;

import android.graphics.BitmapFactory;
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
import com.norvaria.headlines.utils.ShareFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The skins of one downloaded pattern file: each "NAME_normal.png" of its unpacked folder that
 * has a "NAME_pressed.png"; a tap previews the skin.
 */
public class OnlinePatternFragment extends Fragment {

    public static OnlinePatternFragment newInstance(String fileName) {
        OnlinePatternFragment fragment = new OnlinePatternFragment();
        Bundle args = new Bundle();
        args.putString("file_name", fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File dir = new File(ShareFileUtil.getPatternPath(getActivity(),
                ShareFileUtil.getTitle(getArguments().getString("file_name"), 1)));
        final List<File> normals = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith("_normal.png") && new File(dir, pressedName(name)).exists()) {
                    normals.add(new File(dir, name));
                }
            }
        }
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_pattern_grid, container, false);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return normals.size();
            }

            @Override
            public Object getItem(int position) {
                return normals.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_skin, parent, false));
                view.setImageBitmap(BitmapFactory.decodeFile(normals.get(position).getAbsolutePath()));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File normal = normals.get(position);
                ((BasePatternActivity) getActivity()).onOnlinePatternSelected(normal.getAbsolutePath(),
                        new File(normal.getParentFile(), pressedName(normal.getName())).getAbsolutePath());
            }
        });
        return grid;
    }

    private static String pressedName(String normalName) {
        return normalName.substring(0, normalName.length() - "_normal.png".length()) + "_pressed.png";
    }
}
