/*
 * Builds the file-system paths used to store and find wallpaper images. There is a download
 * folder, on external storage when it is mounted and otherwise under the app data directory, and a
 * private background_data folder. Stored files get a background_ prefix, which listBackgroundFiles
 * filters on, and fillWallpaperList puts the bundled default asset ahead of those files. Each
 * directory getter creates its folder when it is missing, so callers can use the returned path
 * directly. Returned directories end with a separator, so a file name is simply appended.
 */
package com.norvaria.headlines.activity.wallpaper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.norvaria.headlines.utils.AppConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WallpaperFileUtils {

    /**
     * Clears the caller's list first, so it ends up holding only the default asset plus the
     * current background_ files. With two such files the returned size is 3.
     */
    public static int fillWallpaperList(ArrayList<String> wallpapers, Context context) {
        wallpapers.clear();
        wallpapers.add("file:///android_asset/wallpaper/default_wallpaper_1.png");
        wallpapers.addAll(listBackgroundFiles(context));
        return wallpapers.size();
    }
    
    public static ArrayList<String> listBackgroundFiles(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        String backgroundDir = getBackgroundDataDir(context);
        File dir = new File(backgroundDir);
        // dir.list can return null when the directory cannot be read, hence the null check below.
        if (dir != null && dir.exists()) {
            String[] files = dir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("background_");
                }
            });
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // backgroundDir ends with a separator, so plain concatenation gives a full
                    // path.
                    paths.add(backgroundDir + files[i]);

                    Log.e("TAG","===========================>>>1:"+backgroundDir + files[i]);
                }
            }
        }
        return paths;
    }

    /**
     * The same url gives the same file name here and in getDataBackgroundFile, differing only in
     * directory. The preview activity's save task writes one path and copies to the other.
     */
    public static String getDownloadBackgroundFile(Context context, String url) {
        String fileName = WallpaperFileUtils.toBackgroundFileName(url);
        return getDownloadDir(context) + fileName;
    }

    public static String getDataBackgroundFile(Context context, String url) {
        String fileName = WallpaperFileUtils.toBackgroundFileName(url);
        return getBackgroundDataDir(context) + fileName;
    }

    public static String getDownloadFile(Context context, String fileName) {
        return getDownloadDir(context) + fileName;
    }

    public static String getDataFile(Context context, String fileName) {
        return getBackgroundDataDir(context) + fileName;
    }

    /**
     * Keeps only the part after the last slash, so a url ending in "/img/sea.jpg" becomes
     * "background_sea.jpg". A url with no slash gives lastIndexOf -1, so the whole trimmed url is
     * used.
     */
    private static String toBackgroundFileName(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        fileName = fileName.trim();
        return "background_" + fileName;
    }
    
    public static String newBackgroundFileName() {
        String pattern = "yyyy-MM-dd-HH-mm-ss";
        // Locale.US keeps the digits ASCII whatever the device locale. Names differ only to the
        // second, so two calls within the same second return the same name.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        String text = format.format(new Date());
        return "background_" + text + ".jpg";
    }
    
    public static String getDownloadDir(Context context) {
        String path = "";
        // The storage state is checked on every call, so the returned folder switches between
        // external storage and the app data directory as storage is mounted or unmounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + AppConstants.STORAGE_DIR + "download"
                    + File.separator + "wallpaper" + File.separator;
            File file = new File(path);
            if (!file.exists()) {
             file.mkdirs();
            }
        } else {
             // When external storage is not mounted, the download folder becomes "download" inside
             // the folder returned by getBackgroundDir, under the app data directory.
             path = getBackgroundDir(context) + "download" + File.separator;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
               }
        }
        return path;
    }

    public static String getBackgroundDir(Context context) {
        String path = context.getApplicationInfo().dataDir + File.separator + "background"
                + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    public static String getBackgroundDataDir(Context context) {
        String path = context.getApplicationInfo().dataDir + File.separator + "background_data"
                + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Looks in the download folder for a file with the same last path segment and returns that
     * path if it exists; otherwise the input is returned unchanged. For example,
     * ".../background_data/background_sea.jpg" resolves to the download folder's
     * "background_sea.jpg" when that copy is present.
     */
    public static String resolveWallpaperPath(Context context, String file) {
        Log.e("TAG","==========>>>1:"+file);
        Log.e("TAG","==========>>>2:"+getDownloadDir(context));
        String path = getDownloadDir(context) + file.substring(file.lastIndexOf(File.separator) + 1).trim();
        Log.e("TAG","==========>>>3:"+path);
        File f = new File(path);
        if (f.exists()) {
            return path;
        } else {
            return file;
        }
    }
}
