/*
 * Builds one grid from three lists in a fixed order: the built-in styles from the static arrays,
 * the installed online styles read from StyleDatabase, and the listed styles whose file is not yet
 * installed. loadStyles rebuilds the last two lists and redraws. It runs on every resume, after
 * each page PatternListLoader delivers, and after a finished download is installed. A tap opens an
 * editor or LockOnlineStyleActivity, or starts a StyleDownloader download whose status callback
 * installs the file.
 */
package com.norvaria.headlines.activity.lockstyle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseFragment;
import com.norvaria.headlines.activity.lockstyle.data.StyleDatabase;
import com.norvaria.headlines.activity.lockstyle.data.StyleRecord;
import com.norvaria.headlines.activity.lockstyle.online.PatternListLoader;
import com.norvaria.headlines.activity.lockstyle.online.StyleDownloader;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleItem;
import com.norvaria.headlines.utils.download.BaseDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The lock-style tab: the main-screen styles of the lock screen, the one in use marked.
 * Style i of the built-in ones is UNLOCK_MODE i with MAIN_SCREEN_STYLE 0; the installed online
 * styles (StyleDatabase) follow them, MAIN_SCREEN_STYLE 1. A tap opens the style's editor. The
 * online styles not installed yet (PatternListLoader) come last: a tap downloads and installs one
 * (StyleDownloader), which then stands with the installed ones.
 */
public class LockStyleFragment extends BaseFragment implements PatternListLoader.PatternListCallback,
        BaseDownloader.DownloadListener {
    /**
     * Parallel arrays indexed by UNLOCK_MODE: entry i gives the name, preview and editor of
     * built-in style i, so all three must keep the same length and order.
     */
    private static final int[] STYLE_NAMES = {R.string.lock_style_horizontal, R.string.lock_style_vertical};
    private static final int[] STYLE_PREVIEWS = {R.drawable.style_horizontal_preview, R.drawable.style_vertical_preview};
    private static final Class<?>[] STYLE_EDITORS = {LockHorizaontalSlideStyleActivity.class, LockVerticalSlideStyleActivity.class};

    private final List<StyleRecord> onlineStyles = new ArrayList<StyleRecord>();

    /** The listed online styles; those not installed are shown. */
    private final List<StyleItem> listedStyles = new ArrayList<StyleItem>();

    /**
     * listedStyles minus the installed ones, rebuilt by loadStyles.
     */
    private final List<StyleItem> newStyles = new ArrayList<StyleItem>();

    private StyleAdapter styleAdapter;

    private PatternListLoader loader;

    private StyleDownloader downloader;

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
        // Bottom padding as tall as the bottom navigation keeps the last row from hiding behind
        // it.
        grid.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.bottom_navigation_height));
        styleAdapter = new StyleAdapter();
        grid.setAdapter(styleAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the same layout as getCount. With 2 built-in, 3 installed and 4
                // new styles, positions 0 to 1 open editors, 2 to 4 map to onlineStyles 0 to 2,
                // and 5 to 8 map to newStyles 0 to 3.
                if (position < STYLE_NAMES.length) {
                    startActivityForResult(new Intent(getActivity(), STYLE_EDITORS[position]), 1);
                } else if (position >= STYLE_NAMES.length + onlineStyles.size()) {
                    StyleItem item = newStyles.get(position - STYLE_NAMES.length - onlineStyles.size());
                    // The tile stays in the new list until the download reports back and the
                    // install succeeds.
                    downloader.startDownload(0, item.getUrl(), item.getTitle());
                    Toast.makeText(getActivity(), R.string.style_downloading, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), LockOnlineStyleActivity.class);
                    intent.putExtra("EXTRA_MAINSCREEN_STYLE_FILE_NAME", onlineStyles.get(position - STYLE_NAMES.length).path);
                    // Request code 2 is the one onActivityResult reads to store the chosen file
                    // name.
                    startActivityForResult(intent, 2);
                }
            }
        });
        downloader = new StyleDownloader(getActivity());
        downloader.setListener(this);
        loader = new PatternListLoader(getActivity());
        loader.setListener(this);
        // Only the first page is asked for here; onLoaded appends whatever pages arrive.
        loader.loadPage(0);
        return view;
    }

    /**
     * onResume also runs after onActivityResult, so the redraw here marks a newly chosen style.
     */
    @Override
    public void onResume() {
        super.onResume();
        downloader.start();
        // the style may have been changed on another screen
        loadStyles();
    }

    @Override
    public void onPause() {
        super.onPause();
        downloader.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both helpers are made in onCreateView, so they are let go here along with the view they
        // update.
        loader.detach();
        downloader.release();
    }

    /**
     * Both lists are cleared first, so calling this again never duplicates tiles.
     */
    private void loadStyles() {
        onlineStyles.clear();
        StyleDatabase database = new StyleDatabase(getActivity());
        onlineStyles.addAll(database.query(1));
        database.close();
        newStyles.clear();
        for (StyleItem item : listedStyles) {
            // A style counts as installed when the file name at the end of its URL path is
            // installed, the same name that install is given.
            if (!downloader.isInstalled(Uri.parse(item.getUrl()).getLastPathSegment())) {
                newStyles.add(item);
            }
        }
        styleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaded(List<StyleItem> items) {
        // Pages are appended, never replaced, and the new list is derived again from all of them.
        listedStyles.addAll(items);
        loadStyles();
    }

    /**
     * A failed or empty list leaves the grid as it is: the built-in and installed tiles still
     * show.
     */
    @Override
    public void onError() {
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onDownloadStatus(String url, int type, int process, String message) {
        // 8: downloaded, then installed; anything else failed
        StyleRecord record = null;
        // The loop finds the listed style with this URL and installs its file under the same last
        // path segment that loadStyles checks.
        for (StyleItem item : listedStyles) {
            if (type == 8 && item.getUrl().equals(url)) {
                record = downloader.install(Uri.parse(url).getLastPathSegment(), item.getSku());
            }
        }
        // A record moves the style from the new list to the installed list through loadStyles.
        // Type 8 without a record, such as a URL not in listedStyles, changes nothing and shows no
        // message.
        if (record != null) {
            loadStyles();
        } else if (type != 8) {
            Toast.makeText(getActivity(), R.string.style_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgress(int state, int current, int total) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the online style applied is the one marked
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            // Only the file name is saved here; the mark in getView also needs MAIN_SCREEN_STYLE
            // 1, and onResume redraws afterwards.
            mPrefs.putString("MAIN_SCREEN_STYLE_FILE_NAME", data.getStringExtra("EXTRA_MAINSCREEN_STYLE_FILE_NAME"));
        }
    }

    private class StyleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The sum of the three sections; getItem and getView split positions by the same
            // bounds as the click handler.
            return STYLE_NAMES.length + onlineStyles.size() + newStyles.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns a string resource id, a StyleRecord or a StyleItem, depending on the
            // section.
            return position < STYLE_NAMES.length ? STYLE_NAMES[position] : position < STYLE_NAMES.length + onlineStyles.size()
                    ? onlineStyles.get(position - STYLE_NAMES.length) : newStyles.get(position - STYLE_NAMES.length - onlineStyles.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells are reused as they are; each branch below sets the preview, the
                // name and the mark, so nothing from an earlier tile shows through.
                convertView = mInflater.inflate(R.layout.item_main_style, parent, false);
            }
            ImageView preview = (ImageView) convertView.findViewById(R.id.iv_style_preview);
            TextView name = (TextView) convertView.findViewById(R.id.tv_style_name);
            boolean current;
            if (position < STYLE_NAMES.length) {
                preview.setImageResource(STYLE_PREVIEWS[position]);
                name.setText(STYLE_NAMES[position]);
                // A built-in tile is marked when the main style is built-in and UNLOCK_MODE equals
                // its index; UNLOCK_MODE 1 marks the vertical tile.
                current = prefs.getInt("MAIN_SCREEN_STYLE") == 0 && prefs.getInt("UNLOCK_MODE") == position;
            } else if (position >= STYLE_NAMES.length + onlineStyles.size()) {
                // an online style not installed yet shows the preview of the list
                StyleItem item = newStyles.get(position - STYLE_NAMES.length - onlineStyles.size());
                Glide.with(LockStyleFragment.this).load(item.getPreview()).into(preview);
                name.setText(item.getTitle());
                current = false;
            } else {
                StyleRecord record = onlineStyles.get(position - STYLE_NAMES.length);
                // an online style shows the preview.png of its zip
                preview.setImageBitmap(BitmapFactory.decodeFile(new File(record.path, "preview.png").getAbsolutePath()));
                // The tile name is the last part of the style's directory path.
                name.setText(new File(record.path).getName());
                current = prefs.getInt("MAIN_SCREEN_STYLE") == 1 && record.path.equals(mPrefs.getString("MAIN_SCREEN_STYLE_FILE_NAME", ""));
            }
            // INVISIBLE rather than GONE keeps the mark's space, so tiles do not change size.
            convertView.findViewById(R.id.iv_style_selected).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
