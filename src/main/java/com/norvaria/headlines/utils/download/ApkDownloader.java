/*
 * Writes each APK download to the path LockerUtils.getBackgroundFile builds from the download URL.
 * Removing the download deletes that same file, and installApk opens the package installer on a
 * downloaded file. setDestination and removeDownload build the path the same way, so both refer to
 * one file per URL.
 */
package com.norvaria.headlines.utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.norvaria.headlines.utils.LockerUtils;

import java.io.File;

/**
 * Downloads a new version of the app (the update's APK) to LockerUtils.getBackgroundFile and
 * hands it to the package installer.
 */
public class ApkDownloader extends BaseDownloader {

    public ApkDownloader(Context context) {
        super(context);
    }

    @Override
    public void setDestination(DownloadManager.Request request, String identity) {
        request.setMimeType("application/vnd.android.package-archive");
        // identity is the URL given to startDownload.
        request.setDestinationUri(Uri.fromFile(new File(LockerUtils.getBackgroundFile(context, identity))));
    }

    @Override
    public void removeDownload(String url, String title) {
        super.removeDownload(url, title);
        new File(LockerUtils.getBackgroundFile(context, url)).delete();
    }

    /** Asks the package installer to install the APK at fileName. */
    public void installApk(String fileName) {
        File file = new File(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context need not be an activity; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
