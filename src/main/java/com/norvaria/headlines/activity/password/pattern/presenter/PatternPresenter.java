package com.norvaria.headlines.activity.password.pattern.presenter;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.norvaria.headlines.activity.password.pattern.data.PatternDao;
import com.norvaria.headlines.activity.password.pattern.data.PatternItem;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.ShareFileUtil;
import com.norvaria.headlines.utils.ZipUtils;
import com.norvaria.headlines.utils.download.BaseDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads online pattern skins (a zip of "*_normal.png" / "*_pressed.png" pairs) to
 * ShareFileUtil.getPatternPath and stores the finished ones.
 */
public class PatternPresenter {
    private final Context context;
    private final PatternDao dao;
    private final BaseDownloader downloader;
    /** Whether the downloads show the system notification. */
    private final boolean showNotification;

    public PatternPresenter(Context context, boolean showNotification) {
        this.context = context.getApplicationContext();
        this.showNotification = showNotification;
        dao = new PatternDao(this.context);
        downloader = new BaseDownloader(this.context) {
            @Override
            public void setDestination(DownloadManager.Request request, String identity) {
                request.setDestinationUri(Uri.fromFile(new File(ShareFileUtil.getPatternPath(
                        PatternPresenter.this.context, Uri.parse(identity).getLastPathSegment()))));
            }
        };
    }

    public void setDownloadListener(BaseDownloader.DownloadListener listener) {
        downloader.setListener(listener);
    }

    public void resume() {
        downloader.prepare();
    }

    public void stop() {
        downloader.stop();
    }

    public void destroy() {
        downloader.stop();
        downloader.release();
    }

    /** Downloads url to the pattern file named file (the URL's last segment). */
    public void startDownload(String file, String url) {
        File target = new File(ShareFileUtil.getPatternPath(context, file));
        target.getParentFile().mkdirs();
        target.delete();
        downloader.startDownload(showNotification ? DownloadManager.Request.VISIBILITY_VISIBLE
                : DownloadManager.Request.VISIBILITY_HIDDEN, url, file);
    }

    /**
     * Unpacks the downloaded file into its folder and stores it as a shown online set after the
     * others. Null when it is stored already or cannot be unpacked.
     */
    public PatternItem addPattern(String file, String url) {
        List<PatternItem> items = dao.queryAll();
        for (PatternItem item : items) {
            if (file.equals(item.fileName)) {
                return null;
            }
        }
        String dir = ShareFileUtil.getPatternPath(context, ShareFileUtil.getTitle(file, 1)) + File.separator;
        try {
            new File(dir).mkdirs();
            ZipUtils.unzipFile(ShareFileUtil.getPatternPath(context, file), dir);
        } catch (IOException | SecurityException e) {
            Logger.error("PatternPresenter", "bad pattern file " + url + ": " + e.getMessage());
            return null;
        }
        PatternItem item = new PatternItem();
        item.resourceType = 1002;
        item.category = -1;
        item.state = 1;
        item.sortIndex = items.size();
        item.fileName = file;
        List<ContentValues> values = new ArrayList<>();
        values.add(dao.toContentValues(item));
        dao.insertAll(values);
        return item;
    }
}
