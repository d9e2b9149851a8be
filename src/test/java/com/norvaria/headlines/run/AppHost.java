/*
 * Runs the app inside Robolectric as a scripted phone: run() starts the manifest's launcher
 * activity, then reads newline-separated verbs from the app.verbs property and plays each as a
 * user or system action, followed by settle(). Activities live on its own stack of
 * ActivityControllers whose top is current(); settle routes every started activity to show(),
 * toFront() or the pick/allow verbs, pops finished screens, hands results back and resumes what is
 * exposed. Time moves only through frames(), which runs due main-looper tasks and draws every
 * window in 16 ms steps. Foreground changes are written as usage-stats events, notifications from
 * other apps go to the app's listener service, and every new screen or window is printed as a view
 * tree, with optional PNG screenshots.
 */
package com.norvaria.headlines.run;

import android.app.DownloadManager;
import android.database.Cursor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Not a test (its name keeps Surefire away): the phone that RunApp drives. It does the host's part
 * only: it starts what the app asks for and delivers what a user or the system would.
 *
 * <p>Verbs, in order: click=ID[:N], clicktext=TEXT, menu, type=ID:TEXT, tap=ID:X:Y, drag=ID:DX:DY[:DX:DY...], back,
 * start=ActivityClass, broadcast=ACTION, screen=off|on, services, notify=PKG:TITLE:TEXT, widget,
 * wait=MS, windows, sync, pick=FILE, install=PKG[:LABEL], open=PKG, ime=ID, allow=notifications, cancel=PKG,
 * music=TRACK:ARTIST[:paused], battery=LEVEL[:charging], memory=PERCENT, call=NUMBER, sms=FROM:TEXT, shortcut,
 * download, publish=CATEGORY:NAME, alarm[=ACTION], date=+DAYS|Y-M-D, statusbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppHost.BackKey.class)
public class AppHost {
    /** Back on a screen: the system has the screen end itself through its own finish(), as a phone does. */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class BackKey extends ShadowActivity {
        /**
         * Replaces Activity's own onBackPressed, reached directly or through a subclass's super
         * call; the finished screen is then popped by settle, which sees isFinishing.
         */
        @org.robolectric.annotation.Implementation
        protected void onBackPressed() {
            realActivity.finishAfterTransition();
        }
    }

    /**
     * Used only in the unknown-verb message, so it must list the same words as the switch cases in
     * run(name, value).
     */
    static final String VERBS = "click|clicktext|menu|type|tap|drag|back|start|broadcast|screen|services|notify|widget|wait|windows|sync|pick|install|open|ime"
            + "|allow|cancel|music|battery|memory|call|sms|shortcut"
            + "|download|publish|alarm|date|statusbar";

    /**
     * This app's activities, top first; its bottom screen is never popped by settle, so current()
     * always has a screen to return.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * The app windows seen at the previous settle, so only new ones are printed and removed ones
     * are reported.
     */
    private final List<View> shownWindows = new ArrayList<>();
    /**
     * Every service instance created by deliverToRunning; its size plus one is the start id of the
     * next start command.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * Service class name to its live controller: at most one instance per class, removed and
     * destroyed when a stop arrives.
     */
    private final java.util.Map<String, ServiceController<? extends Service>> running = new java.util.HashMap<>();
    /** Another app's package while it, not one of this app's screens, is in front; else null. */
    private String foreign;
    /** The app in front before a screen came up over it, which comes back when that screen ends. */
    private final java.util.Map<ActivityController<? extends Activity>, String> returnsTo = new java.util.HashMap<>();
    /**
     * A screen to a for-result screen that finished while a newer screen covered it; the result is
     * handed over when the first screen is resumed.
     */
    private final java.util.Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> later = new java.util.HashMap<>();
    /**
     * The home screen's package; it is never installed, so movedToForeground names its class pkg +
     * ".Launcher".
     */
    private static final String LAUNCHER = "com.android.launcher3";
    /**
     * Counts screenshots; it numbers the PNG files so they sort in the order they were taken.
     */
    private int step;
    /**
     * Set by show and toFront when they have already printed this step, so settle does not print
     * the screen a second time.
     */
    private boolean shownThisStep;
    /**
     * The request code of the activity start settle is routing, or -1 for a plain start; show
     * consumes it into requestCodes.
     */
    private int pendingRequest = -1;
    /**
     * For-result screens to their request codes, removed by handBack when the screen finishes.
     */
    private final java.util.Map<ActivityController<? extends Activity>, Integer> requestCodes = new java.util.HashMap<>();
    /**
     * Created once, by the first notify, and kept for the rest of the run.
     */
    private NotificationListenerService listener;
    /**
     * Keyed by account plus authority: the sync-request count already served, so a later sync verb
     * runs only when new requests came in.
     */
    private final java.util.Map<String, Integer> syncsRun = new java.util.HashMap<>();
    /**
     * Created on first use in frames and reused for every frame after.
     */
    private Canvas screen;
    /**
     * Incremented per posted notification, which keeps every notification key distinct.
     */
    private int notificationId;
    /**
     * Insertion-ordered so the cancel verb, walking it front to back, ends on the newest
     * notification of a package.
     */
    private final java.util.Map<String, StatusBarNotification> posted = new java.util.LinkedHashMap<>();
    /**
     * The request code of the screen that opened a system settings screen, answered with
     * RESULT_CANCELED by the allow verb; -1 when none.
     */
    private int systemRequest = -1;
    /** The request of the screen that asked another app (the gallery) for something, or -1. */
    private int askedRequest = -1;
    /**
     * The intent sent to the other app; pick reads its EXTRA_OUTPUT to tell a camera request from
     * a gallery one.
     */
    private Intent askedIntent;
    /**
     * Numbers the content Uris of gallery picks: media/1, then media/2, and so on.
     */
    private int pickedImages;
    /**
     * How many toasts were already printed, compared with the shadow's running count.
     */
    private int toasts;

    /**
     * The only JUnit entry point; everything the phone does comes from the verbs in the app.verbs
     * property.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // view animations run as the screen draws them, their start and end told to the view
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // The screen a launcher would open; the run cannot begin without one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // allows for.
        File[] old = new File("target/screenshots").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // Installed before the first screen so any sound lookup the app makes at start finds the
        // media rows.
        phoneSounds(app);
        // the lock screen is drawn over other apps: the user has let the app do so, as it needs
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        show(launch);
        for (String verb : System.getProperty("app.verbs", "").split("\n")) {
            if (verb.trim().isEmpty()) {
                continue;
            }
            System.out.println("\n> " + verb);
            // The verb is split at its first '=': "click=btn:2" gives name "click" and value
            // "btn:2"; "back" gives value "", and a value may itself contain '='.
            String name = verb.contains("=") ? verb.substring(0, verb.indexOf('=')) : verb.trim();
            String value = verb.contains("=") ? verb.substring(verb.indexOf('=') + 1) : "";
            run(name, value);
            // Every verb is followed by a settle; only the windows verb asks it to print every app
            // window rather than the new ones.
            settle(name.equals("windows"));
        }
    }

    private void run(String name, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (name) {
            case "click": {
                // "click=ID:N" picks the N-th shown view with that id across all windows, counting
                // from 0; without N it is the first.
                String[] parts = value.split(":");
                tap(find(current(), parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
                break;
            }
            case "clicktext":
                // Searches every window, overlays included, case-insensitively, and only among
                // views visible on the display.
                tap(findText(roots(), value));
                break;
            case "menu":
                // the user taps the toolbar's overflow button: its menu opens
                tap(overflowButton(current().getWindow().getDecorView()));
                break;
            case "type": {
                int colon = value.indexOf(':');
                // Split at the first colon, so the typed text may contain colons; the text is set
                // directly, with no key events.
                View field = find(current(), value.substring(0, colon), 0);
                ((TextView) field).setText(value.substring(colon + 1));
                break;
            }
            case "tap": {
                // a finger presses and lifts at a point of the view (pixels from its top left)
                String[] parts = value.split(":");
                View view = find(current(), parts[0], 0);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + Float.parseFloat(parts[1]);
                float y = at[1] + Float.parseFloat(parts[2]);
                long down = SystemClock.uptimeMillis();
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // 80 ms between down and up keeps the press well under the platform's long-press
                // timeout, so it counts as a tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "drag": {
                String[] parts = value.split(":");
                drag(find(current(), parts[0], 0), parts);
                break;
            }
            case "screen": {
                // the power key: the display goes off or on, and the system says so
                boolean on = "on".equals(value);
                PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                // The power manager's state changes before the broadcast, so receivers that query
                // it see the new state.
                shadowOf(power).setIsInteractive(on);
                shadowOf(power).setIsScreenOn(on);
                app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            }
            case "notify":
                // At most three parts, so a notification's text may contain colons.
                notify(app, value.split(":", 3));
                break;
            case "back":
                // With another app in front (other than home) Back leaves it for home; with home
                // or this app in front the top screen gets Back, through BackKey.
                if (foreign != null && !LAUNCHER.equals(foreign)) {
                    // the other app is left: the home screen comes to the front
                    toFront(LAUNCHER, false);
                } else {
                    current().onBackPressed();
                }
                break;
            case "start": {
                // A value with a dot is taken as a full class name; otherwise it is a simple name
                // looked up in the manifest.
                String cls = value.contains(".") ? value : findActivityClass(app, value);
                show(new Intent().setClassName(app, cls));
                break;
            }
            case "broadcast":
                app.sendBroadcast(new Intent(value));
                break;
            case "services":
                // With create set, starts waiting for a service that is not running now create it.
                deliverToRunning(app, true);
                break;
            case "widget":
                tapWidget(app);
                break;
            case "wait":
                pass(Long.parseLong(value));
                break;
            // Nothing to do here: settle prints every app window for this verb.
            case "windows":
                break;
            case "sync":
                runSyncs(app);
                break;
            case "pick": {
                // the gallery or camera the app asked hands back the picture FILE, as those apps do:
                // the camera writes it to the app's EXTRA_OUTPUT, the gallery answers a content Uri
                if (askedRequest < 0) {
                    throw new IllegalStateException("no screen asked the gallery or camera for a picture");
                }
                final byte[] bytes = java.nio.file.Files.readAllBytes(new File(value).toPath());
                // A camera request carries EXTRA_OUTPUT; a gallery request does not and gets a
                // content Uri in the result instead.
                android.net.Uri output = askedIntent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                Intent data = new Intent();
                if (output != null) {
                    try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        out.write(bytes);
                    }
                } else {
                    // A new Uri per pick, so two picks never share one.
                    data.setData(android.net.Uri.parse("content://media/external/images/media/" + (++pickedImages)));
                    // The content resolver answers that Uri with the picture's bytes each time it
                    // is opened.
                    shadowOf(app.getContentResolver()).registerInputStreamSupplier(data.getData(),
                            () -> new java.io.ByteArrayInputStream(bytes));
                }
                // The result goes to the current screen, with the request code recorded when it
                // asked; the request is then cleared.
                shadowOf(current()).callOnActivityResult(askedRequest, Activity.RESULT_OK, data);
                askedRequest = -1;
                break;
            }
            case "allow": {
                // the user switches the app's notification access on in the system's settings and
                // comes back to the screen that sent them there
                Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
                // Takes the first of the app's listener services; queryIntentServices returns an
                // empty list and get(0) fails when the app has none.
                android.content.pm.ServiceInfo service = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo;
                // The setting holds just this one component, written as its flattened name.
                android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                        new android.content.ComponentName(service.packageName, service.name).flattenToString());
                // Only a screen waiting on a system settings screen gets a result; RESULT_CANCELED
                // is what such a screen returns.
                if (systemRequest >= 0) {
                    shadowOf(current()).callOnActivityResult(systemRequest, Activity.RESULT_CANCELED, null);
                    systemRequest = -1;
                }
                break;
            }
            case "cancel": {
                // the app withdraws its latest notification (the system then tells the listener)
                StatusBarNotification last = null;
                // Walks every posted notification and keeps the last of that package; with none,
                // last stays null and the verb fails.
                for (StatusBarNotification sbn : posted.values()) {
                    last = value.equals(sbn.getPackageName()) ? sbn : last;
                }
                // The listener's shadow drops the key from its active list; settle then sees it
                // gone and calls onNotificationRemoved.
                listener.cancelNotification(last.getKey());
                break;
            }
            case "music": {
                // a player plays (or pauses) a track and broadcasts its metadata, sticky as players do
                String[] parts = value.split(":");
                // Playing unless a third part says "paused": "Song:Band:paused" gives false,
                // "Song:Band" gives true.
                boolean playing = parts.length < 3 || !"paused".equals(parts[2]);
                shadowOf((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(playing);
                // Sticky, so a receiver registered after this broadcast still gets the last track.
                app.sendStickyBroadcast(new Intent("com.norvaria.headlines.metachanged").putExtra("track", parts[0])
                        .putExtra("artist", parts.length > 1 ? parts[1] : "").putExtra("playing", playing));
                break;
            }
            case "battery": {
                // the battery level or the charger changes; the system's battery broadcast is sticky
                String[] parts = value.split(":");
                // "15:charging" gives level 15 of scale 100, AC plugged and charging status; "80"
                // gives level 80, unplugged and discharging.
                boolean charging = parts.length > 1 && "charging".equals(parts[1]);
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, Integer.parseInt(parts[0]))
                        .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, charging ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                        .putExtra(android.os.BatteryManager.EXTRA_STATUS, charging ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                                : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
                break;
            }
            case "memory":
                memory(app, Integer.parseInt(value));
                break;
            case "call": {
                // a call rings and nobody answers: the call log keeps it as missed
                android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                // The phone rings for 3 s of frames before the call is logged and the state goes
                // idle, giving the app time to react to the ringing.
                shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, value);
                frames(3000);
                PhoneProvider.add(android.provider.CallLog.Calls.CONTENT_URI, "number", value, "name", "",
                        "type", android.provider.CallLog.Calls.MISSED_TYPE, "date", System.currentTimeMillis());
                shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE, value);
                break;
            }
            case "sms": {
                // a text message arrives: the inbox keeps it and the messaging app posts a notification
                String[] parts = value.split(":", 2);
                PhoneProvider.add(android.net.Uri.parse("content://sms/inbox"), "address", parts[0], "body", parts[1],
                        "date", System.currentTimeMillis());
                // Posted as the messaging package, which notify installs on first use.
                notify(app, new String[] {"com.android.mms", parts[0], parts[1]});
                break;
            }
            case "install":
                // At most three parts: package, label, then comma-separated actions.
                install(app, value.split(":", 3));
                break;
            case "open":
                // the user opens another app from the launcher: it comes to the front
                if (app.getPackageManager().getLaunchIntentForPackage(value) == null) {
                    throw new IllegalArgumentException(value + " is not installed (install=PKG:LABEL)");
                }
                // This app's top screen is stopped only if this app was in front; if another app
                // was, it is already stopped.
                toFront(value, foreign == null);
                break;
            case "ime": {
                // the user presses the keyboard's action key (Done, Search, Enter) in a text field
                TextView field = (TextView) find(current(), value, 0);
                // Masking with IME_MASK_ACTION strips the flag bits, so only the field's action id
                // reaches onEditorAction.
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "shortcut": {
                // the user taps the shortcut the app pinned last on the home screen
                List<android.content.pm.ShortcutInfo> pinned =
                        app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
                if (pinned.isEmpty()) {
                    throw new IllegalStateException("the app pinned no shortcut");
                }
                // The last pinned shortcut is taken as the newest.
                android.content.pm.ShortcutInfo last = pinned.get(pinned.size() - 1);
                System.out.println("shortcut " + last.getId() + " \"" + last.getShortLabel() + "\"");
                show(last.getIntent());
                break;
            }
            case "download":
                runDownloads(app);
                break;
            case "publish": {
                // the wallpaper service publishes a new wallpaper (a picture of its catalogue) at the head of a category
                String[] parts = value.split(":");
                // The publish path is appended to the same server address the app reads from
                // "headlines.server".
                java.net.HttpURLConnection post = (java.net.HttpURLConnection) new URL(System.getProperty("headlines.server")
                        + "/v1/diylocker/mainscreen/wallpaper/publish?category=" + parts[0] + "&name=" + parts[1]).openConnection();
                post.setRequestMethod("POST");
                // getResponseCode is what sends the request; nothing else of the answer is read.
                System.out.println("publish " + value + ": " + post.getResponseCode());
                break;
            }
            case "alarm":
                ringAlarm(app, value);
                break;
            case "date": {
                // the user picks a day in the date picker shown and confirms it
                android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                java.util.Calendar day = java.util.Calendar.getInstance();
                // "+3" is three days after today; any other value is parsed as yyyy-MM-dd.
                if (value.startsWith("+")) {
                    day.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(value.substring(1)));
                } else {
                    day.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(value));
                }
                // Calendar months count from 0, the same as updateDate's month argument, so they
                // pass straight through.
                picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
                picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "statusbar":
                // the user pulls the status bar down: the app's notifications
                for (Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    System.out.println("notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"" + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " [ongoing]" : ""));
                }
                break;
            default:
                // Unknown verbs stop the run with the list of valid ones.
                throw new IllegalArgumentException("unknown verb " + name + " (verbs: " + VERBS + ")");
        }
    }

    /** The app's clock moves on by MS; its background threads get a fifth of it for real. */
    private void pass(long millis) throws InterruptedException {
        // Chunks of 100 ms of app time, each followed by 20 ms of real sleep: pass(400) is four
        // chunks, 400 ms on the app's clock and 80 ms of real time.
        for (long left = millis; left > 0; left -= 100) {
            frames(Math.min(100, left));
            Thread.sleep(20);
        }
    }

    /**
     * The screen's part: time passes in frames of 16 ms and every shown window is drawn each frame,
     * which is what moves scrolls and drags that settle while frames are drawn.
     */
    private void frames(long millis) {
        // A canvas over the whole display, one pixel wider, reused for every frame.
        if (screen == null) {
            // as large as the display, so no view on it is left undrawn (and its animation unended); one
            // pixel wider, as the legacy (Arm) canvas fails on a full-width rect above its top
            android.util.DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            screen = new Canvas(Bitmap.createBitmap(display.widthPixels + 1, display.heightPixels, Bitmap.Config.ARGB_8888));
        }
        Canvas canvas = screen;
        for (long t = 0; t < millis; t += 16) {
            // Each step runs at most 16 ms: for millis 100 the steps are six of 16 ms and one of 4
            // ms, exactly 100 ms in all.
            runDue(Math.min(16, millis - t));
            for (View root : roots()) {
                // Only windows that are attached and laid out are drawn; setDrawingTime relies on
                // the attach check, since an attached view has attach info.
                if (root.isAttachedToWindow() && root.getWidth() > 0) {
                    setDrawingTime(root);
                    root.draw(canvas);
                }
            }
        }
        // Runs what the last step made due now, without moving the clock.
        runDue(0);
    }

    /**
     * The main thread's part of a frame: the messages due by its end run, a frame's worth at most,
     * so one that posts itself again at once (a list's scroller or drop animation) goes on next frame.
     */
    private static void runDue(long millis) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        // At most 200 tasks per call, and only those scheduled by end; a zero next time means
        // nothing is scheduled.
        for (int n = 0; n < 200 && !looper.getNextScheduledTaskTime().isZero()
                && looper.getNextScheduledTaskTime().toMillis() <= end; n++) {
            looper.runOneTask();
        }
        // The clock is moved up to end; the max keeps it from going back if running tasks already
        // took it past end.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    /** The frame's time, which the system sets on a window before drawing it: view animations move by it. */
    private static void setDrawingTime(View root) {
        // Called only for attached roots, so attachInfo is non-null here.
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attachInfo = info.get(root);
            java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(attachInfo, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs posted work, follows started and finished activities, and prints what changed. */
    private void settle(boolean printWindows) throws Exception {
        // Called after every verb; it prints the screen or app in front only when show or toFront
        // did not already print this step.
        Application app = RuntimeEnvironment.getApplication();
        // a running service gets its start or stop at once, and a screen that ended over another
        // app gives the front back to it at once
        deliverToRunning(app, false);
        // Peeked, not taken, so the routing loop below still sees this start.
        Intent started = shadowOf(app).peekNextStartedActivity();
        // A finishing screen that had come up over another app gives the front back before 400 ms
        // pass, so the usage record shows it in the right order.
        if (current().isFinishing() && returnsTo.containsKey(stack.peek())) {
            movedToForeground(started != null && started.hasCategory(Intent.CATEGORY_HOME) ? LAUNCHER : returnsTo.get(stack.peek()));
        }
        // a user's next tap comes after running animations (page scrolls, ripples) and quick
        // background work (a list loading) have ended
        pass(400);
        // A second delivery catches services started or stopped during those 400 ms.
        deliverToRunning(app, false);
        // the system tells the listener of the notifications that went (their app or this app cancelled them)
        java.util.Set<String> active = new java.util.HashSet<>();
        // posted is only filled by notify, which creates listener first, so listener is set
        // whenever the removal loop below runs.
        for (StatusBarNotification sbn : listener != null ? listener.getActiveNotifications() : new StatusBarNotification[0]) {
            active.add(sbn.getKey());
        }
        // A copy of the keys, since posted shrinks inside the loop.
        for (String key : new ArrayList<>(posted.keySet())) {
            if (!active.contains(key)) {
                listener.onNotificationRemoved(posted.remove(key));
                frames(100);
            }
        }
        boolean changed = false;
        boolean home = false;
        // At most ten started activities are routed per settle.
        for (int i = 0; i < 10; i++) {
            ShadowActivity.IntentForResult forResult = shadowOf(current()).peekNextStartedActivityForResult();
            Intent next = shadowOf(current()).getNextStartedActivity();
            // The request code counts only when the for-result record is the very same intent
            // object as the start just taken; a plain start after a for-result one gets -1.
            pendingRequest = forResult != null && forResult.intent == next ? forResult.requestCode : -1;
            if (next == null) {
                // Starts made through the application context (from a service or a window) are
                // recorded there, not on the activity.
                next = shadowOf(app).getNextStartedActivity();
            }
            // An implicit for-result start that is not a settings action is left for the pick
            // verb; routing stops here.
            if (next != null && next.getComponent() == null && pendingRequest >= 0
                    && !String.valueOf(next.getAction()).startsWith("android.settings.")) {
                // another app's screen (the gallery's pick): the pick verb answers it; settings are the system's
                System.out.println("\n=== asked another app: " + next);
                askedRequest = pendingRequest;
                askedIntent = next;
                pendingRequest = -1;
                break;
            }
            // Home starts only set a flag and routing goes on; the launcher comes to the front
            // after finished screens are popped.
            if (next != null && next.hasCategory(Intent.CATEGORY_HOME)) {
                home = true;
                continue;
            }
            // Nothing installed answers the intent: it is a system screen, and its request code
            // (or -1) waits for the allow verb.
            if (next != null && next.getComponent() == null
                    && app.getPackageManager().resolveActivity(next, 0) == null) {
                // a screen of the system (settings): the user is there until they come back
                System.out.println("\n=== system screen " + next.getAction());
                systemRequest = pendingRequest;
                break;
            }
            if (next != null && next.getComponent() == null) {
                // Resolvable implicit intents get the resolved component, so the package check and
                // show() below see an explicit one.
                android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(next, 0).activityInfo;
                next.setComponent(new android.content.ComponentName(target.packageName, target.name));
            }
            if (next == null) {
                break;
            }
            // A screen of another package never goes on this stack; that app comes to the front
            // instead.
            if (!app.getPackageName().equals(next.getComponent().getPackageName())) {
                // another app's screen opens in front
                toFront(next.getComponent().getPackageName(), foreign == null);
                break;
            }
            show(next);
            changed = true;
        }
        boolean resumed = false;
        String back = null;
        // Pops finished screens from the top but never the last one; back keeps the app recorded
        // by the last popped screen that had one.
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            // Each popped screen's result goes to the screen under it before the popped one is
            // destroyed.
            back = returnsTo.containsKey(done) ? returnsTo.remove(done) : back;
            handBack(done);
            done.pause().stop().destroy();
            resumed = true;
        }
        if (home || back != null) {
            // the screen ended over another app (or went home): that app is in front again
            toFront(home ? LAUNCHER : back, foreign == null && !resumed && !current().isFinishing());
            resumed = false;
            changed = true;
        }
        // The exposed screen comes back: a deferred result goes first, then restart and resume,
        // then a usage record, then pending work runs.
        if (resumed && !current().isFinishing()) {
            if (later.containsKey(stack.peek())) {
                handBack(later.remove(stack.peek()));
            }
            stack.peek().restart().resume();
            inFront(current());
            shadowOf(Looper.getMainLooper()).idle();
            // Cleared so the resumed screen is printed by the dump below.
            changed = false;
        }
        // When the only screen has finished there is nothing to print, so windows and toasts of
        // this step are not reported.
        if (stack.size() == 1 && current().isFinishing()) {
            System.out.println("\n=== " + current().getClass().getName() + " finished: the app has no screen left");
            return;
        }
        if (!changed && !shownThisStep) {
            if (foreign != null) {
                System.out.println("\n=== " + foreign + " in front (another app)");
            } else {
                dump(current());
            }
        }
        shownThisStep = false;
        printWindows(printWindows);
        // Only the newest toast is printed, even if several were shown since the last settle.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("\n=== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The intent must name its component; show builds the activity class from it.
     */
    private void show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // singleTask and singleInstance screens are reused rather than stacked again.
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // The first unfinished instance gets onNewIntent; screens above it stay on the stack.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls && !c.get().isFinishing()
                    && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
                // a single-task screen that is there gets the intent
                c.newIntent(intent);
                System.out.println("\n=== " + cls.getName() + " gets a new intent");
                // Only the top screen is brought back over another app; it then records that app
                // to return to.
                if (foreign != null && c == stack.peek()) {
                    // it comes back over the other app
                    returnsTo.put(c, foreign);
                    c.restart().resume();
                    inFront(c.get());
                    dump(c.get());
                }
                return;
            }
        }
        ActivityController<? extends Activity> previous = stack.peek();
        // The screen below is paused and stopped only when it is in front; with another app in
        // front it was already stopped.
        if (previous != null && !previous.get().isFinishing() && foreign == null) {
            previous.pause().stop();
        }
        // Finished screens under the new one are destroyed; a for-result one is parked in later
        // for the screen now below it.
        while (previous != null && previous.get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            previous = stack.peek();
            // its caller gets the result when it comes back to the front
            if (requestCodes.containsKey(done)) {
                later.put(previous, done);
            }
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        // A screen that comes up over another app remembers it, so its end returns the front to
        // that app.
        if (foreign != null) {
            returnsTo.put(stack.peek(), foreign);
        }
        inFront(current());
        // The request code is stored for the new screen, and cleared so the next start does not
        // inherit it.
        if (pendingRequest >= 0) {
            requestCodes.put(stack.peek(), pendingRequest);
            pendingRequest = -1;
        }
        shownThisStep = true;
        // quick background work the screen starts (a list loading) ends as it comes up
        Thread.sleep(80);
        shadowOf(Looper.getMainLooper()).idle();
        if (current().isFinishing()) {
            System.out.println("\n=== " + cls.getName() + " (finished at once)");
        } else {
            dump(current());
        }
    }

    /** The phone's memory (4 GB) is that full, in percent in use, as the system reports it. */
    public static void memory(Application app, int percent) {
        // totalMem is 4L << 30 = 4,294,967,296 bytes; at 75% availMem is total * 25 / 100 =
        // 1,073,741,824, and the threshold is total / 10 = 429,496,729.
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        // Multiplying before dividing, in long, keeps the whole-number result exact without
        // overflow.
        memory.availMem = memory.totalMem * (100 - percent) / 100;
        memory.threshold = memory.totalMem / 10;
        // Low memory at 90% and above: at 90, availMem is 429,496,729, equal to the threshold.
        memory.lowMemory = memory.availMem <= memory.threshold;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** The time of the app's next alarm (of that action, if given) comes: the system delivers it. */
    public static void ringAlarm(Application app, String action) throws Exception {
        // An empty action matches every alarm; otherwise the alarm's action must end with it, so
        // "NEWS_MESSAGE" matches "...ACTION_NEWS_MESSAGE".
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Among the matches the earliest trigger time wins, the alarm that would ring next.
            if ((action.isEmpty() || intent.getAction() != null && intent.getAction().endsWith(action))
                    && (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs())) {
                next = alarm;
            }
        }
        if (next == null) {
            System.out.println("no alarm " + action + " is set");
            return;
        }
        System.out.println("alarm at " + new java.util.Date(next.getTriggerAtMs()) + ": " + shadowOf(next.operation).getSavedIntent());
        // Fired through the alarm manager's shadow, which sends the alarm's PendingIntent.
        alarms.fireAlarm(next);
    }

    /** The phone's notification sounds (the media store's internal audio); the first is the default. */
    public static void phoneSounds(Application app) {
        // Three sounds, numbered 1 to 3 in this order in the content Uris below.
        final String[] titles = {"Beep", "Chime", "Ping"};
        android.content.ContentProvider media = new android.content.ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                // Without a projection the rows carry just _id and title.
                String[] columns = projection != null ? projection : new String[] {"_id", "title"};
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
                String id = uri.getLastPathSegment();
                // Only internal-audio paths get rows; any other Uri gives an empty cursor.
                for (int i = 0; uri.getPath().contains("/internal/") && i < titles.length; i++) {
                    // A numeric last segment selects a single row: ".../media/2" gives only the
                    // second title.
                    if (id.matches("\\d+") && Integer.parseInt(id) != i + 1) {
                        continue;
                    }
                    Object[] row = new Object[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        // _id gives i + 1, columns starting with "is_" give 1, columns starting
                        // with "title" give the title, and any other column gives the internal
                        // audio base Uri.
                        row[c] = columns[c].equals("_id") ? (Object) (i + 1) : columns[c].startsWith("is_") ? (Object) 1
                                : columns[c].startsWith("title") ? titles[i] : "content://media/internal/audio/media";
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public String getType(android.net.Uri uri) {
                return "audio/ogg";
            }

            @Override
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
                return null;
            }

            @Override
            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        // Registered under the "media" authority, so the app's media-store queries reach this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", media);
        for (int i = 1; i <= titles.length; i++) {
            // Each sound Uri gets a 400 ms MediaInfo in the MediaPlayer shadow, so the app can
            // prepare and play it.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
                    android.net.Uri.parse("content://media/internal/audio/media/" + i)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(400, 0));
        }
        // The first sound is written as the system's notification sound.
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.NOTIFICATION_SOUND,
                "content://media/internal/audio/media/1");
    }

    /** The screen below started this one for a result: it gets it back. */
    private void handBack(ActivityController<? extends Activity> done) {
        // The code is removed whether or not the result is delivered; if the screen below is
        // itself finishing, the result is dropped.
        Integer request = requestCodes.remove(done);
        if (request != null && !stack.isEmpty() && !stack.peek().get().isFinishing()) {
            shadowOf(stack.peek().get()).callOnActivityResult(request,
                    shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    /**
     * Starts of services not running yet, kept until the services verb (create) or a restart
     * delivers them.
     */
    private final List<Intent> waitingServices = new ArrayList<>();

    /**
     * Starts go to the running instance of their service (or, with create, a new one; else they
     * wait for the services verb); a stop ends the running instance. A service stopped and started
     * again (a restart) comes back as a new instance; stopped more often than started since, it stays
     * stopped.
     */
    private void deliverToRunning(Application app, boolean create) throws Exception {
        // Stops are counted per class first, then all new starts are taken, so both sides of a
        // restart are seen together.
        Intent next;
        java.util.Map<String, Integer> stops = new java.util.HashMap<>();
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            String name = next.getComponent().getClassName();
            stops.put(name, stops.containsKey(name) ? stops.get(name) + 1 : 1);
        }
        List<Intent> fresh = new ArrayList<>();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            fresh.add(next);
        }
        java.util.Set<String> restarted = new java.util.HashSet<>();
        // A stopped service's running instance is destroyed and its waiting starts dropped; its
        // new starts are then weighed against the number of stops.
        for (String name : stops.keySet()) {
            ServiceController<? extends Service> service = running.remove(name);
            if (service != null) {
                System.out.println("service stopped " + name);
                service.destroy();
            }
            int starts = 0;
            for (Intent start : fresh) {
                starts += start.getComponent().getClassName().equals(name) ? 1 : 0;
            }
            for (java.util.Iterator<Intent> it = waitingServices.iterator(); it.hasNext(); ) {
                if (it.next().getComponent().getClassName().equals(name)) {
                    it.remove();
                }
            }
            // One stop and one start of a running service is a restart, so a new instance gets the
            // start even without create; two stops and one start drop the start.
            if (starts < stops.get(name)) {
                for (java.util.Iterator<Intent> it = fresh.iterator(); it.hasNext(); ) {
                    if (it.next().getComponent().getClassName().equals(name)) {
                        it.remove();
                    }
                }
            } else if (service != null) {
                restarted.add(name);
            }
        }
        // Starts not dropped join the waiting list, after older ones.
        waitingServices.addAll(fresh);
        for (java.util.Iterator<Intent> it = waitingServices.iterator(); it.hasNext(); ) {
            Intent start = it.next();
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            // No instance is running: one is built when create is set or the service was
            // restarted; otherwise the start stays waiting.
            if (service == null && (create || restarted.contains(name))) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                System.out.println("service " + cls.getName() + " " + start);
                service = Robolectric.buildService(cls, start).create();
                running.put(name, service);
                services.add(service.get());
            } else if (service == null) {
                continue;
            }
            // Start flags 0, and a start id one above the number of instances created so far.
            service.withIntent(start).startCommand(0, services.size() + 1);
            it.remove();
            // Work the start command posted runs before the next start is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Another app is on the phone, with one launcher activity (answering the actions given, too). */
    public static void install(Application app, String[] parts) {
        PackageInfo info = new PackageInfo();
        info.packageName = parts[0];
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = parts[0];
        // Without a label the package name is used as the label.
        info.applicationInfo.nonLocalizedLabel = parts.length > 1 ? parts[1] : parts[0];
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(parts[0], new android.graphics.drawable.ColorDrawable(0xff3366cc));
        // The one activity is named package + ".MainActivity"; it takes the launcher filter and
        // every extra action.
        ComponentName main = new ComponentName(parts[0], parts[0] + ".MainActivity");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        for (int i = 2; i < parts.length; i++) {
            // "PKG:LABEL:A,B" gives the activity filters for actions A and B besides launching.
            for (String action : parts[i].split(",")) {
                // the app's activity answers this action too (a camera, a dialer...)
                IntentFilter filter = new IntentFilter(action);
                // CATEGORY_DEFAULT is added because implicit activity starts require it.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
            }
        }
        System.out.println("installed " + parts[0]);
    }

    /** Another app (or the launcher) comes to the front; this app's screen goes to the background. */
    private void toFront(String pkg, boolean stopCurrent) {
        // Only the caller knows whether this app's top screen was still running in front.
        if (stopCurrent) {
            stack.peek().pause().stop();
        }
        foreign = pkg;
        System.out.println("\n=== " + movedToForeground(pkg) + " in front (another app)");
        shownThisStep = true;
    }

    /** One of this app's screens is in front. */
    private void inFront(Activity activity) {
        foreign = null;
        // Records the activity's own class as the foreground one.
        movedToForeground(activity.getPackageName(), activity.getClass().getName());
    }

    public static String movedToForeground(String pkg) {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // Without a launch intent (the home screen is never installed) the class is named pkg +
        // ".Launcher".
        String cls = main != null ? main.getComponent().getClassName() : pkg + ".Launcher";
        movedToForeground(pkg, cls);
        // The "pkg/class" form is only printed by toFront.
        return pkg + "/" + cls;
    }

    /** The system's usage record of the app that came to the front, as usage access reads it. */
    private static void movedToForeground(String pkg, String cls) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // The event carries the wall-clock time, like the records that usage access reads.
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // the record is read on the wall clock: the app's next look comes a moment later
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sync manager's part: each sync adapter of the app (its service's SyncAdapter meta-data)
     * runs once for every sync requested for its authority and an account of its type since the
     * last time, bound as the system binds it, and is waited for until it reports its end.
     */
    private void runSyncs(Application app) throws Exception {
        // The action sync adapter services are bound with; GET_META_DATA below is needed to read
        // their SyncAdapter meta-data.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            // Skips to the first start tag, the root element that carries the adapter's
            // attributes.
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String ns = "http://schemas.android.com/apk/res/android";
            String authority = xml.getAttributeValue(ns, "contentAuthority");
            for (Account account : AccountManager.get(app).getAccountsByType(xml.getAttributeValue(ns, "accountType"))) {
                // The content resolver shadow's record for this account and authority;
                // syncRequests counts every sync requested so far.
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
                String key = account + authority;
                int served = syncsRun.containsKey(key) ? syncsRun.get(key) : 0;
                // One run covers all requests since the last: with 3 requests and 2 served, the
                // adapter runs once and 3 are recorded as served.
                if (status.syncRequests <= served) {
                    continue;
                }
                syncsRun.put(key, status.syncRequests);
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                // A new service instance for every run; onBind gives the adapter's binder object.
                Service service = Robolectric.buildService(cls).create().get();
                Object adapter = service.onBind(bind);
                final CountDownLatch finished = new CountDownLatch(1);
                final SyncResult[] result = new SyncResult[1];
                // ISyncContext is loaded by name and answered by a proxy: onFinished stores the
                // SyncResult and releases the latch, every other call returns null.
                Class<?> contextType = Class.forName("android.content.ISyncContext");
                Object syncContext = Proxy.newProxyInstance(contextType.getClassLoader(), new Class<?>[] {contextType},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onFinished")) {
                                result[0] = (SyncResult) args[0];
                                finished.countDown();
                            }
                            return null;
                        });
                // The caller's uid is the system's for the startSync call only, then reset.
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                Class.forName("android.content.ISyncAdapter").getMethod("startSync", contextType, String.class,
                        Account.class, Bundle.class).invoke(adapter, syncContext, authority, account, status.syncExtras);
                ShadowBinder.reset();
                // the main thread goes on meanwhile (the adapter may wait for answers delivered there)
                for (long end = SystemClock.uptimeMillis() + 30000; !finished.await(10, TimeUnit.MILLISECONDS)
                        && SystemClock.uptimeMillis() < end; ) {
                    frames(10);
                }
                // result[0] stays null when the adapter did not report its end in time.
                System.out.println("sync " + cls.getName() + " " + account.type + " " + authority + ": " + result[0]);
            }
        }
    }

    /**
     * The download manager's part: every queued download not ended yet is fetched from its URL to
     * its destination file, ends successful (failed when the server does not give it) and is
     * announced with ACTION_DOWNLOAD_COMPLETE, as the phone's download provider does.
     */
    public static void runDownloads(Application app) throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Ids are collected and the cursor closed before any request's state changes.
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
            // Downloads that already ended are left as they are, so a second download verb only
            // fetches new ones.
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            // An HTTP error answer makes openStream throw an IOException, which ends the download
            // as failed.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Total size and bytes so far both become the file's length, which marks the
                // download as complete.
                request.setTotalSize(file.length());
                request.setBytesSoFar(file.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            System.out.println("download " + request.getUri() + " -> " + file + ": "
                    + (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? file.length() + " bytes" : "failed"));
            // Every download handled here is announced, failed ones too, each with its own id.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger goes down on the view's centre, moves through the offsets (pixels) and lifts. */
    private void drag(View view, String[] offsets) {
        // offsets[0] is the view's id; the pixel offsets follow in pairs.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i + 1 < offsets.length; i += 2) {
            // Each pair is measured from the view's centre, not from the previous point:
            // "list:0:-300:100:0" goes up 300 px, then to 100 px right of the start.
            float toX = at[0] + view.getWidth() / 2f + Float.parseFloat(offsets[i]);
            float toY = at[1] + view.getHeight() / 2f + Float.parseFloat(offsets[i + 1]);
            // Each segment is ten moves one frame apart, the same pace as a finger.
            for (int step = 1; step <= 10; step++) {
                frames(16);
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            }
            x = toX;
            y = toY;
        }
        // A trailing unpaired offset is ignored; the finger lifts at the last reached point.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Another app posts a notification; the system hands it to the app's notification listener. */
    private void notify(Application app, String[] parts) throws Exception {
        // A package not yet installed is installed with its name as its label before it posts.
        try {
            app.getPackageManager().getPackageInfo(parts[0], 0);
        } catch (PackageManager.NameNotFoundException e) {
            install(app, new String[] {parts[0]});
        }
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the app has no notification listener");
        }
        // The listener is created and connected once; later notifications go to the same instance.
        if (listener == null) {
            @SuppressWarnings("unchecked")
            Class<? extends NotificationListenerService> cls =
                    (Class<? extends NotificationListenerService>) Class.forName(found.get(0).serviceInfo.name);
            listener = Robolectric.buildService(cls).create().get();
            listener.onListenerConnected();
        }
        // The content intent is an empty intent; only the title and text differ between
        // notifications.
        Notification notification = new Notification.Builder(app, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(parts[1])
                .setContentText(parts.length > 2 ? parts[2] : "")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The id is new each time, so the key built from package, id and user never repeats.
        StatusBarNotification sbn = new StatusBarNotification(parts[0], parts[0], ++notificationId, null,
                1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // Recorded here, added to the listener's active ones, then announced; settle later
        // compares the two to find removed ones.
        posted.put(sbn.getKey(), sbn);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    /** The launcher shows the app's home-screen widget and the user taps it. */
    private void tapWidget(Application app) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // GET_META_DATA is needed to read each receiver's app-widget provider meta-data.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            // The layout the launcher would show first; 0 when the provider sets none.
            int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(receiver.activityInfo.name);
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(cls, layout));
            System.out.println("widget " + cls.getName());
            print(widget, "  ", app.getResources());
            // Only the first widget provider is used: it is printed, then its first child (or the
            // widget itself) is tapped.
            tap(widget instanceof ViewGroup ? ((ViewGroup) widget).getChildAt(0) : widget);
            return;
        }
        throw new IllegalStateException("the app has no home-screen widget");
    }

    /** The windows the app added through the WindowManager, beside its activities' own. */
    private List<View> appWindows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            boolean activityWindow = false;
            for (ActivityController<? extends Activity> c : stack) {
                // A view counts as an activity's window when it is the decor view of any screen on
                // the stack, not only the top one.
                activityWindow |= view == c.get().getWindow().getDecorView();
            }
            if (!activityWindow && view.isAttachedToWindow()) {
                windows.add(view);
            }
        }
        return windows;
    }

    private void printWindows(boolean all) throws Exception {
        List<View> windows = appWindows();
        for (View window : windows) {
            if (all || !shownWindows.contains(window)) {
                // A window hides the status bar when its layout params ask for
                // SYSTEM_UI_FLAG_FULLSCREEN.
                boolean fullScreen = window.getLayoutParams() instanceof WindowManager.LayoutParams
                        && (((WindowManager.LayoutParams) window.getLayoutParams()).systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                System.out.println("\n=== window " + window.getClass().getName() + (fullScreen ? " (status bar hidden)" : ""));
                print(window, "", window.getResources());
                screenshot(window, "window");
            }
        }
        // Windows seen last time and missing now are reported as removed.
        for (View gone : shownWindows) {
            if (!windows.contains(gone)) {
                System.out.println("\n=== window removed: " + gone.getClass().getName());
            }
        }
        shownWindows.clear();
        shownWindows.addAll(windows);
        if (all && windows.isEmpty()) {
            System.out.println("no app windows");
        }
    }

    private List<View> roots() {
        // App windows come before the current screen, so find and findText look in overlays before
        // the activity.
        List<View> roots = new ArrayList<>(appWindows());
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private void dump(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("\n=== " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
        print(root, "", activity.getResources());
        screenshot(root, activity.getClass().getSimpleName());
    }

    private void screenshot(View root, String name) throws Exception {
        // Screenshots are taken only when the app.screenshots property is true and the view has a
        // size.
        if (!Boolean.getBoolean("app.screenshots") || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        // Named by a running step and a name, such as "03-NewsActivity.png".
        File png = new File("target/screenshots", String.format("%02d-%s.png", ++step, name));
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v, String indent, Resources res) {
        // A line reads class, #id, quoted text, url, visibility, on/off state and "[left,top
        // widthxheight]"; the children of a GONE group are not printed.
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        String id = idName(v, res);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof android.webkit.WebView && ((android.webkit.WebView) v).getUrl() != null) {
            line.append(" url=").append(((android.webkit.WebView) v).getUrl());
        }
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        }
        if (v instanceof android.widget.Checkable) {
            line.append(((android.widget.Checkable) v).isChecked() ? " [on]" : " [off]");
        }
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup && v.getVisibility() != View.GONE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ", res);
            }
        }
    }

    private static String idName(View v, Resources res) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        // Resource ids carry a package in their top 8 bits; an id without one was set in code, so
        // it is printed in hex.
        if ((v.getId() >>> 24) == 0) {
            // an id set in code, not a resource
            return "0x" + Integer.toHexString(v.getId());
        }
        try {
            return res.getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(v.getId());
        }
    }

    private View find(Activity activity, String idName, int index) {
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, idName, null, activity.getResources(), found);
        }
        // Fails with the number found, so a wrong N is easy to spot.
        if (found.size() <= index) {
            throw new IllegalArgumentException("no view #" + idName + " number " + index + " (found " + found.size() + ")");
        }
        return found.get(index);
    }

    private View findText(List<View> roots, String text) {
        List<View> found = new ArrayList<>();
        for (View root : roots) {
            // Each root uses its own resources for id names.
            collect(root, null, text, root.getResources(), found);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no shown view with the text \"" + text + "\"");
        }
        return found.get(0);
    }

    private static View overflowButton(View v) {
        // The toolbar's overflow button is matched by its class name's ending, since it has no id.
        if (v.getVisibility() == View.VISIBLE && v.getClass().getName().endsWith("$OverflowMenuButton")) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = overflowButton(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Only the top-level call throws; nested calls return null so the search goes on.
        if (v == v.getRootView()) {
            throw new IllegalArgumentException("no toolbar menu on this screen");
        }
        return null;
    }

    private static void collect(View v, String idName, String text, Resources res, List<View> out) {
        // An invisible or GONE view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // With an id the match is on the id name alone; with text, a TextView must match ignoring
        // case and have part of it visible on the display.
        if (idName != null ? idName.equals(idName(v, res))
                : v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())
                        && v.getGlobalVisibleRect(new android.graphics.Rect())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), idName, text, res, out);
            }
        }
    }

    /** A tap lands on the nearest clickable view, or on the list row that holds the view, as a finger would. */
    private static void tap(View v) {
        // Climbs to the nearest clickable ancestor; a non-clickable row of an AdapterView is
        // clicked as a list item instead.
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static String findActivityClass(Context context, String simpleName) throws Exception {
        // The first manifest activity whose name ends with "." + simpleName wins.
        for (android.content.pm.ActivityInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + simpleName)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + simpleName + " in the manifest");
    }
}
