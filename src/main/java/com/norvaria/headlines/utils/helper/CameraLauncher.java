/*
 * The camera has two routes: launch broadcasts a request with the mode to the app's own receivers,
 * while open starts a still-image camera activity directly. getCameraPackages gathers every
 * package that answers any of three camera intents, with no duplicates.
 */
package com.norvaria.headlines.utils.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the camera from the lock screen.
 */
public class CameraLauncher {

    /**
     * asks the lock screen to open the camera; with 2 the camera opens over the password, which
     * stays until the camera is left.
     */
    public static void launch(Context context, int mode) {
        Intent intent = new Intent("com.norvaria.headlines.action.OPEN_CAMERA");
        intent.putExtra("com.norvaria.headlines.action.OPEN_CAMERA", mode);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * starts the camera; secure opens the camera mode that does not give access to the rest of
     * the phone. false when no camera app answers.
     */
    public static boolean open(Context context, boolean secure) {
        // secure picks the secure still-image action; the plain action is tried next when nothing
        // handles it.
        Intent intent = new Intent(secure ? MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
                : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity is checked first, so startActivity is never called for an action that no
        // app handles.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            // With secure true and no secure camera, the plain camera is used instead; with secure
            // false this repeats the same check and returns false.
            intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                return false;
            }
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * the packages of the camera apps.
     */
    public static List<String> getCameraPackages(Context context) {
        List<String> packages = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        String[] actions = {MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE, MediaStore.ACTION_IMAGE_CAPTURE};
        for (String action : actions) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), 0)) {
                // An app that answers several actions is listed once, in the order in which it was
                // first found.
                if (!packages.contains(info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        }
        return packages;
    }
}
