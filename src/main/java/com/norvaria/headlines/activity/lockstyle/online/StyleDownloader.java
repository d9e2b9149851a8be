/*
 * Downloads style archives through the download machinery of BaseDownloader into the app's
 * external Downloads folder. It installs a finished archive by unzipping it into the style
 * directory and adding a row to the style database. A per-identity boolean in MainScreenStylePrefs
 * marks a style as installed: install returns early when the flag is set and sets it only after
 * the database row is confirmed. start and stop pair the base-class lifecycle with starting and
 * stopping observation.
 */
package com.norvaria.headlines.activity.lockstyle.online;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.norvaria.headlines.activity.lockstyle.data.StyleDatabase;
import com.norvaria.headlines.activity.lockstyle.data.StyleRecord;
import com.norvaria.headlines.prefs.MainScreenStylePrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.ZipUtils;
import com.norvaria.headlines.utils.download.BaseDownloader;

import java.io.File;

public class StyleDownloader extends BaseDownloader {

    private MainScreenStylePrefs statusStore;
    private StyleDatabase database;
    /**
     * The trailing separator lets a file name be appended directly when building the download
     * destination.
     */
    public static final String STYLE_DIR = "mainscreenstyle" + File.separator;

    public StyleDownloader(Context context) {
        super(context);

        statusStore = new MainScreenStylePrefs(this.context);
        database = new StyleDatabase(this.context);
    }

    @Override
    public void start() {
        super.start();
        startObserving();
    }

    @Override
    public void stop() {
        super.stop();
        stopObserving();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setDestination(DownloadManager.Request request, String identity) {
        File dir = new File(LockerUtils.getStyleDir(context));
        if(!dir.exists() || dir.exists() && !dir.isDirectory()) {
            dir.mkdirs();
        }
        request.setDestinationInExternalFilesDir(context,
                Environment.DIRECTORY_DOWNLOADS, STYLE_DIR + Uri.parse(identity).getLastPathSegment());
    }

    @Override
    public void saveStatus(final String identity, boolean status) {
        // record style status
        statusStore.putBoolean(identity, status);
    }

    /**
     * Returns the new record on success. It returns null both when the style is already installed
     * and on any failure, and only failures call onInstallFailed. The steps run in order: unzip,
     * insert, then look up the id by category and path. If the lookup fails the inserted row is
     * deleted, and because the flag is set only after the id is known, a failed attempt leaves the
     * identity open to a later install.
     */
    public StyleRecord install(final String identity, final String sku) {
        try {
            if(statusStore.getBoolean(identity, false)) {
                return null;
            }
            // unzip
            String localPath = LockerUtils.getOnlineStylePath(context, identity);
            String unzipDir = LockerUtils.getStyleDir(context);
            String filePath = ZipUtils.unzipFile(localPath, unzipDir);
            if (!TextUtils.isEmpty(filePath)) {
                final StyleRecord record = new StyleRecord();
                record.sku = sku;
                // The id lookup below uses this same category value together with the unzipped
                // path to find the row just inserted.
                record.category = 1;
                record.path = filePath;
                record.identity = identity;
                record.status = 0;

                if (database.insert(database.toValues(record)) != -1) {
                    long result = database.queryId(record.category, filePath);
                    if (result != -1) {
                        record.id = result;
                        // record 标记放在数据库执行成功之后
                        statusStore.putBoolean(identity, true);
                        return record;
                    } else {
                        database.delete(record);
                    }
                }
                onInstallFailed(identity, sku);
            } else {
                onInstallFailed(identity, sku);
            }
        } catch (Exception e) {
            onInstallFailed(identity, sku);
        }
        return null;
    }

    public boolean isInstalled(final String identity) {
        return statusStore.getBoolean(identity, false);
    }
}
