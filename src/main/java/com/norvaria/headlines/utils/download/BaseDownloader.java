/*
 * Wraps DownloadManager for downloads started here. startDownload enqueues a request whose
 * destination the subclass sets, and remembers the id with its URL. prepare registers for the
 * system's completion broadcast, and onDownloadEnded looks the id up, reads its final row and
 * reports it to the listener. Only ids still in the downloads map are reported, so ended or
 * removed downloads and other ids are ignored. startObserving adds live progress reports. stop and
 * stopObserving undo the two registrations, and release drops the listener and the ids.
 */
package com.norvaria.headlines.utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads files through the system DownloadManager. A subclass names where each file goes
 * (setDestination). When a download of this downloader ends, the listener gets its status as
 * DownloadManager gives it (8 = successful, 16 = failed), keyed by the URL it was started with.
 */
public abstract class BaseDownloader {

    public interface DownloadListener {
        /**
         * @param url     the URL the download was started with
         * @param type    DownloadManager.STATUS_SUCCESSFUL (8) or STATUS_FAILED (16)
         * @param process the percentage downloaded
         * @param message the local file URI when successful, else the failure reason
         */
        void onDownloadStatus(String url, int type, int process, String message);

        /** The state (a DownloadManager status) and the bytes done of total. */
        void onProgress(int state, int current, int total);
    }

    protected Context context;
    protected DownloadManager downloadManager;
    /**
     * One listener at a time; while it is null, events are dropped.
     */
    private DownloadListener listener;
    /** Download ids started here and not finished yet, with their URLs. */
    private final Map<Long, String> downloads = new HashMap<Long, String>();
    private BroadcastReceiver completeReceiver;
    private ContentObserver progressObserver;

    public BaseDownloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Where the download of identity (its URL) is written. */
    public abstract void setDestination(DownloadManager.Request request, String identity);

    /**
     * Records whether identity's download (or its install) succeeded. Here a failed one is
     * cleared: its downloads are removed from DownloadManager, with their files.
     */
    public void saveStatus(String identity, boolean status) {
        if (status) {
            return;
        }
        // The query has no filter, so every returned row whose URI equals identity is removed, not
        // only the ids in the map.
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // COLUMN_URI holds the requested URL, which is how identity matches, since
                // downloads are keyed by URL throughout.
                if (identity.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                    downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** Starts listening for the downloads that end. */
    public void prepare() {
        // A second call keeps the existing receiver, so the broadcast is never registered twice.
        if (completeReceiver != null) {
            return;
        }
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries one download id, and everything else happens in
                // onDownloadEnded.
                onDownloadEnded(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // the download provider is another app: its broadcast needs an exported receiver
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(completeReceiver, filter);
        }
    }

    /**
     * Queues the download of url.
     *
     * @param visibility the notification visibility (0 = shown while it runs)
     * @param title      the title of the download's notification
     */
    public long startDownload(int visibility, String url, String title) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        // Passed through unchanged, for example VISIBILITY_VISIBLE (0).
        request.setNotificationVisibility(visibility);
        // The subclass sets the file and type before enqueue.
        setDestination(request, url);
        long id = downloadManager.enqueue(request);
        // Recorded so that onDownloadEnded and the progress observer can map the id back to url.
        downloads.put(id, url);
        return id;
    }

    /** Removes every download of url with this title, with its file. */
    public void removeDownload(String url, String title) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // Both URI and title must match, so a download of the same URL with another title
                // is kept.
                if (url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))
                        && title.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)))) {
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    downloadManager.remove(id);
                    // Also dropped from the map, so its end is never reported.
                    downloads.remove(id);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** Starts listening for the downloads that end (as prepare). */
    public void start() {
        prepare();
    }

    /** Reports the progress of the running downloads to the listener while they change. */
    protected void startObserving() {
        if (progressObserver != null) {
            return;
        }
        progressObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The keys are copied to an array first, so entries removed while listeners run
                // cannot break the loop.
                for (Long id : downloads.keySet().toArray(new Long[0])) {
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                    if (cursor == null) {
                        continue;
                    }
                    try {
                        // Each tracked download gives one onProgress call per change, with its
                        // status and byte counts; a row that no longer exists is skipped.
                        if (cursor.moveToFirst() && listener != null) {
                            listener.onProgress(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                                    (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                                    (int) cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        };
        // true also covers descendant URIs, so a change on any download row triggers onChange,
        // which the main-thread handler runs.
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, progressObserver);
    }

    protected void stopObserving() {
        if (progressObserver != null) {
            context.getContentResolver().unregisterContentObserver(progressObserver);
            // Cleared so that startObserving can register again later.
            progressObserver = null;
        }
    }

    /** The downloaded file of identity could not be installed: cleared and reported as failed. */
    protected void onInstallFailed(String identity, String sku) {
        // The same clearing as for a failed download: every download of identity is removed.
        saveStatus(identity, false);
        if (listener != null) {
            // Reported as 100 percent, with the sku appended after "install failed: ".
            listener.onDownloadStatus(identity, DownloadManager.STATUS_FAILED, 100, "install failed: " + sku);
        }
    }

    /** Stops listening; the downloads themselves go on. */
    public void stop() {
        if (completeReceiver != null) {
            context.unregisterReceiver(completeReceiver);
            // Cleared so that prepare can register again; downloads already enqueued keep running
            // in DownloadManager.
            completeReceiver = null;
        }
    }

    public void release() {
        listener = null;
        // Once the ids are forgotten, later completions of these downloads go unreported.
        downloads.clear();
    }

    private void onDownloadEnded(long id) {
        // Ids not in the map give null and are ignored.
        String url = downloads.get(id);
        if (url == null) {
            return;
        }
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return;
        }
        try {
            // A download removed between the broadcast and the query has no row.
            if (!cursor.moveToFirst()) {
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Whole percent, rounded down: 512 of 2048 bytes gives 25, and a total of 0 or below
            // gives 0.
            int percent = total > 0 ? (int) (done * 100 / total) : 0;
            // Other statuses, such as running, paused or pending, keep the id in the map, so a
            // later broadcast can still report it.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                downloads.remove(id);
                if (status == DownloadManager.STATUS_FAILED) {
                    // A failed download is cleared together with every other download of the same
                    // URL.
                    saveStatus(url, false);
                }
                if (listener != null) {
                    // A final onProgress comes before the status, so a progress display reaches
                    // its last state first.
                    listener.onProgress(status, (int) done, (int) total);
                    listener.onDownloadStatus(url, status, percent,
                            status == DownloadManager.STATUS_SUCCESSFUL
                                    ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                    : String.valueOf(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))));
                }
            }
        } finally {
            cursor.close();
        }
    }
}
