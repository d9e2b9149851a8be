/*
 * Downloads an APK from the URL passed in the start intent, using ApkDownloader, which reports
 * back through the DownloadListener callbacks below. onCreate builds the downloader and registers
 * this service as its listener before any start command arrives. onStartCommand clears any
 * existing download for the same target file, prepares the downloader and starts a visible
 * download. When a successful status arrives, the file is installed and the teardown path runs,
 * which stops and releases the downloader and then ends the app process.
 */
package com.norvaria.headlines.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.download.ApkDownloader;
import com.norvaria.headlines.utils.download.BaseDownloader;

import java.io.File;

public class ApkDownLoadService extends Service implements BaseDownloader.DownloadListener {

    private ApkDownloader downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        downloader = new ApkDownloader(getApplicationContext());
        downloader.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && downloader != null) {
            String url = intent.getStringExtra("EXTRA_URL");
            String fileName = LockerUtils.getBackgroundFile(this, url);
            File file = new File(fileName);
            // When a file already exists at the target path, removeDownload is called with the
            // same url and title before the download starts again.
            if (file.exists()) {
                downloader.removeDownload(url, getString(R.string.app_name));
            }
            downloader.prepare();
            downloader.startDownload(DownloadManager.Request.VISIBILITY_VISIBLE, url, getString(R.string.app_name));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.stop();
            downloader.release();
        }
        // Killing our own pid ends every component running in this process, not just this service.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onDownloadStatus(String url, int type, int process, String message) {
        // type 8: download finished
        if (type == DownloadManager.STATUS_SUCCESSFUL) {
            String fileName = LockerUtils.getBackgroundFile(this, url);
            downloader.installApk(fileName);
            // Calling onDestroy directly does not stop the service in the framework's eyes, but
            // the process kill inside onDestroy ends it anyway.
            onDestroy();
        }
    }

    @Override
    public void onProgress(int state, int current, int total) {

    }
}
