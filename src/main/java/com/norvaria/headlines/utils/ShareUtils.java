/*
 * Sends the app's share text or an image to one chosen package, opens a fallback web page, or
 * routes feedback to the first available channel. Targeted sharing builds an ACTION_SEND intent
 * and fills it through shareText or attachShareContent. launchShareTarget then pins the intent to
 * the first resolved activity from the requested package. Nearly every entry point swallows all
 * exceptions, so a missing app or activity just results in nothing happening.
 */
package com.norvaria.headlines.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.LineFeedbackActivity;
import com.norvaria.headlines.activity.WechatFeedbackActivity;
import com.norvaria.headlines.analytics.StatsManager;

import java.io.File;
import java.util.List;

public class ShareUtils {
    /**
     * featureId 1 shares the store link as text, 0 and 3 share the image from getTattooPath, and
     * any other value opens the page in a viewer; if the package is not installed the page is
     * always opened instead.
     */
    public static void shareToFacebook(Context context, int featureId) {
        if (AppInfo.isAppInstalled(context, "com.facebook.katana")) {
            try {
                if (1 == featureId) {
                    shareText(context, "com.facebook.katana",
                            "https://play.google.com/store/apps/details?id=com.norvaria.headlines");
                } else if (3 == featureId) {
                    shareImageToApp(context, "com.facebook.katana", LockerUtils.getTattooPath(context));
                } else if (featureId == 0) {
                    shareImageToApp(context, "com.facebook.katana", LockerUtils.getTattooPath(context));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://www.facebook.com/examplepage");
                    intent.setData(content_url);
                    // NEW_TASK lets this start from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://www.facebook.com/examplepage");
                intent.setData(content_url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a text share with the app name as subject and delegates resolution to
     * launchShareTarget; any failure, including no matching activity, is swallowed here.
     */
    public static void shareText(Context context, String packageName, String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The MIME type is set only on API 23 and later; on earlier releases the intent is
            // resolved with no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.setType("text/plain");
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            launchShareTarget(context, packageName, intent);
        } catch (Exception e) {
        }
    }

    public static void shareImageToApp(Context context, String packageName, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            attachShareContent(context, intent, path);
            launchShareTarget(context, packageName, intent);
        } catch (Exception e) {
        }
    }

    /**
     * Queries every activity that can handle the intent and makes the intent explicit for the
     * first one whose package equals packageName. If none matches, launchable stays null and the
     * dereference throws NullPointerException, which the public callers catch.
     */
    private static void launchShareTarget(Context context, final String
            packageName, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        ResolveInfo launchable = null;
        for (ResolveInfo app : apps) {
            if (packageName.equals(app.activityInfo.packageName)) {
                launchable = app;
                break;
            }
        }
        ActivityInfo activity = launchable.activityInfo;
        ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                activity.name);
        intent.setComponent(name);
        context.startActivity(intent);
    }

    public static void attachShareContent(Context context, Intent intent, String imagePath) {
        if (!TextUtils.isEmpty(imagePath) && AppInfo.isExternalStorageMounted()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    Uri screenShot = Uri.fromFile(imageFile);
                    intent.putExtra(Intent.EXTRA_STREAM, screenShot);
                    intent.setType("image/*");
                } else {
                    intent.setType("text/plain");
                }
            } else {
                intent.setType("text/plain");
            }
        } else {
            intent.setType("text/plain");
        }
        // Share text is the title, a comma, then the content string formatted with the store link;
        // subject and text are added in both the image and text cases.
        String shareContent = context.getString(R.string.share_message_title) + "," + context
                .getString(R.string.share_message_content,
                        "https://play.google.com/store/apps/details?id=com.norvaria.headlines");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
    }

    /**
     * Targets a fixed class name with no resolution step; if that activity is absent,
     * startActivity throws and the exception is swallowed.
     */
    public static void shareToWechatTimeline(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            attachShareContent(context, intent, path);
            context.startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Tries channels in a fixed priority: the first installed package whose feedback flag is
     * enabled opens its feedback screen, then Gmail through StatsManager, and otherwise a generic
     * email compose.
     */
    public static void sendFeedback(Context context) {
        if (AppInfo.isAppInstalled(context, "jp.naver.line.android")
                && AppInfo.isLineFeedbackEnabled(context)) {
            Intent sendFeedsIntent = new Intent(context, LineFeedbackActivity.class);
            sendFeedsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendFeedsIntent);
        } else if (AppInfo.isAppInstalled(context, "com.tencent.mm")
                && (AppInfo.isWechatFeedbackEnabled(context))) {
            Intent sendFeedsIntent = new Intent(context, WechatFeedbackActivity.class);
            sendFeedsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendFeedsIntent);
        } else if (AppInfo.isAppInstalled(context, "com.google.android.gm")) {
            StatsManager.getInstance(context).sendGmailFeedback(context);
        } else {
            try {
                // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The subject
                // carries the version name and the body carries the device model and OS release.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                Uri data = Uri.parse("mailto:");
                intent.setData(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String msg = context.getString(R.string.feedback_message, Build.MODEL, Build
                        .VERSION.RELEASE);
                String subject = context.getString(R.string.feedback_subject, AppInfo.getVersionName(context));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }


}
