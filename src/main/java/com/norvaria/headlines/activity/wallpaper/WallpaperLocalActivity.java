/*
 * Shows the wallpaper paths from WallpaperFileUtils in a grid and applies one when it is tapped.
 * Gallery and camera answers arrive as request codes 16 and 18 and are sent on to
 * CropBackgroundActivity as 17; its answer reloads the grid and applies the cropped file. Applying
 * runs ApplyTask on the AsyncTask thread pool, and the applying flag allows one run at a time. A
 * path is either an asset URI starting with ASSET_PREFIX, which is decoded and rewritten as PNG,
 * or a plain file path that LockerUtils copies.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.BaseActivity;
import com.norvaria.headlines.custom.CropBackgroundActivity;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ScreenInfo;
import com.norvaria.headlines.utils.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The wallpapers on the phone: the bundled default and every background saved in background_data
 * (downloads and crops). A tap makes one the lock-screen background; a picture from the gallery or
 * the camera goes through CropBackgroundActivity first.
 */
public class WallpaperLocalActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A path with this prefix names a file inside the APK assets; the rest of the string is the
     * asset name.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Filled by WallpaperFileUtils and read by both the adapter and the click handler, so a grid
     * position indexes straight into it.
     */
    private final ArrayList<String> wallpapers = new ArrayList<String>();
    private LocalAdapter adapter;
    /**
     * Main-thread flag: set in applyWallpaper, cleared in onPostExecute.
     */
    private boolean applying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_local);
        GridView gridView = (GridView) findViewById(R.id.gv_local_wallpaper);
        adapter = new LocalAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyWallpaper(wallpapers.get(position));
            }
        });
        findViewById(R.id.tv_local_gallery).setOnClickListener(this);
        findViewById(R.id.tv_local_camera).setOnClickListener(this);
        refreshList();
    }

    private void refreshList() {
        // Fills the shared list, then redraws; it runs on the main thread because the adapter
        // reads the list while drawing.
        WallpaperFileUtils.fillWallpaperList(wallpapers, this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_local_gallery:
                // onActivityResult treats request 16 as the gallery answer.
                LockerUtils.pickImage(this);
                break;
            case R.id.tv_local_camera:
                // The camera writes the photo to LockerUtils.getTempPath(), where the crop reads it.
                Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                        new File(LockerUtils.getTempPath()));
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
                // Lets the camera app write to the FileProvider URI.
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // onActivityResult answers 18 by starting the crop.
                startActivityForResult(camera, 18);
                break;
        }
    }

    /**
     * 16: a picture from the gallery, 18: a photo from the camera, both then cropped; 17: the crop's
     * answer, whose "final_path" becomes the background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel at any step ends the chain with nothing applied.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 16 && data != null) {
            Intent crop = new Intent(this, CropBackgroundActivity.class);
            crop.putExtra("EXTRA_IMAGE_FROM", "EXTRA_IMAGE_FROM_GALLERY");
            // The gallery's URI becomes the crop's data; the camera branch passes none.
            crop.setData(data.getData());
            startActivityForResult(crop, 17);
        } else if (requestCode == 18) {
            Intent crop = new Intent(this, CropBackgroundActivity.class);
            crop.putExtra("EXTRA_IMAGE_FROM", "EXTRA_IMAGE_FROM_CAMERA");
            startActivityForResult(crop, 17);
        } else if (requestCode == 17 && data != null) {
            // Reloaded first, so a newly saved crop shows in the grid.
            refreshList();
            // The cropped file's path, applied just like a tapped entry.
            applyWallpaper(data.getStringExtra("final_path"));
        }
    }

    private void applyWallpaper(String path) {
        // A request while a task runs is dropped, not queued.
        if (!applying) {
            applying = true;
            new ApplyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    /**
     * Writes the chosen picture as the lock-screen background, records it, caches its blur and
     * tells the lock screen.
     */
    private class ApplyTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[0];
            if (path.startsWith(ASSET_PREFIX)) {
                ScreenInfo screen = ScreenInfo.getInstance();
                try {
                    InputStream in = getAssets().open(path.substring(ASSET_PREFIX.length()));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Written to the background path at the screen size from ScreenInfo.
                    LockerUtils.writeBitmapPng(LockerUtils.getBackgroundPath(LockerApplication.getInstance()),
                            bitmap, screen.screenWidth, screen.screenHeight);
                    // Recycled once written, since it is not shown anywhere.
                    bitmap.recycle();
                } catch (Exception e) {
                    Logger.error("WallpaperLocalActivity", "default wallpaper: " + e);
                    return false;
                }
            } else {
                // The copy returns nothing, so this branch never yields a false result.
                LockerUtils.copyWallpaperBackground(path);
            }
            // Records the chosen path, not the background path it was written to.
            preferences.putString("CURRENT_BACKGROUND_FILE_NAME", path);
            // Runs only after the new background is written, so the blur and the two notices work
            // from the new file.
            LockerUtils.releaseWallpaperBitmaps(LockerApplication.getInstance());
            LockerUtils.applyBlurAndCache(WallpaperLocalActivity.this, null);
            LockerUtils.sendWallpaperTypeFirst(WallpaperLocalActivity.this);
            LockerUtils.sendWallpaperTypeThird(WallpaperLocalActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean applied) {
            // Cleared whether or not it worked, so a failed apply can be retried.
            applying = false;
            ToastUtils.showToast(getApplicationContext(), applied ? R.string.wallpaper_set_succeed : R.string.wallpaper_load_error);
            if (applied) {
                // A failure sets no result.
                setResult(RESULT_OK);
            }
        }
    }

    private class LocalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object getItem(int position) {
            return wallpapers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids change whenever the list is refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_wallpaper_local, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.iv_local_wallpaper);
            String path = wallpapers.get(position);
            // asset entries are already URIs, saved backgrounds are plain file paths
            Glide.with(WallpaperLocalActivity.this)
                    .load(path.startsWith(ASSET_PREFIX) ? Uri.parse(path) : Uri.fromFile(new File(path)))
                    .centerCrop()
                    .into(image);
            return convertView;
        }
    }
}
