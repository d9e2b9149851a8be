package com.norvaria.headlines.run;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Not a test (its name keeps Surefire away): the phone that RunApp drives. It does the host's part
 * only: it starts what the app asks for and delivers what a user or the system would.
 *
 * <p>Verbs, in order: click=ID[:N], clicktext=TEXT, type=ID:TEXT, tap=ID:X:Y, drag=ID:DX:DY[:DX:DY...], back,
 * start=ActivityClass, broadcast=ACTION, screen=off|on, services, notify=PKG:TITLE:TEXT, widget,
 * wait=MS, windows, sync, pick=FILE, download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    static final String VERBS = "click|clicktext|type|tap|drag|back|start|broadcast|screen|services|notify|widget|wait|windows|sync|pick|download";

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<View> shownWindows = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private int step;
    private boolean shownThisStep;
    private int pendingRequest = -1;
    private final java.util.Map<ActivityController<? extends Activity>, Integer> requestCodes = new java.util.HashMap<>();
    private NotificationListenerService listener;
    private final java.util.Map<String, Integer> syncsRun = new java.util.HashMap<>();
    private int notificationId;
    /** The request of the screen that asked another app (the gallery) for something, or -1. */
    private int askedRequest = -1;
    private int pickedImages;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        File[] old = new File("target/screenshots").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        show(launch);
        for (String verb : System.getProperty("app.verbs", "").split("\n")) {
            if (verb.trim().isEmpty()) {
                continue;
            }
            System.out.println("\n> " + verb);
            String name = verb.contains("=") ? verb.substring(0, verb.indexOf('=')) : verb.trim();
            String value = verb.contains("=") ? verb.substring(verb.indexOf('=') + 1) : "";
            run(name, value);
            settle(name.equals("windows"));
        }
    }

    private void run(String name, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (name) {
            case "click": {
                String[] parts = value.split(":");
                tap(find(current(), parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
                break;
            }
            case "clicktext":
                tap(findText(roots(), value));
                break;
            case "type": {
                int colon = value.indexOf(':');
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
                shadowOf(power).setIsInteractive(on);
                shadowOf(power).setIsScreenOn(on);
                app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            }
            case "notify":
                notify(app, value.split(":", 3));
                break;
            case "back":
                current().onBackPressed();
                break;
            case "start": {
                String cls = value.contains(".") ? value : findActivityClass(app, value);
                show(new Intent().setClassName(app, cls));
                break;
            }
            case "broadcast":
                app.sendBroadcast(new Intent(value));
                break;
            case "services":
                startServices(app);
                break;
            case "widget":
                tapWidget(app);
                break;
            case "wait":
                // the app's clock moves on by MS; its background threads get a fifth of it for real
                for (long left = Long.parseLong(value); left > 0; left -= 100) {
                    frames(Math.min(100, left));
                    Thread.sleep(20);
                }
                break;
            case "windows":
                break;
            case "sync":
                runSyncs(app);
                break;
            case "pick": {
                // the gallery answers the screen's pick with the picture file, as a content Uri
                if (askedRequest < 0) {
                    throw new IllegalStateException("no screen asked the gallery for a picture");
                }
                final File file = new File(value);
                android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + (++pickedImages));
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new java.io.FileInputStream(file);
                    } catch (java.io.FileNotFoundException e) {
                        return null;
                    }
                });
                shadowOf(current()).callOnActivityResult(askedRequest, Activity.RESULT_OK, new Intent().setData(uri));
                askedRequest = -1;
                break;
            }
            case "download":
                runDownloads(app);
                break;
            default:
                throw new IllegalArgumentException("unknown verb " + name + " (verbs: " + VERBS + ")");
        }
    }

    /**
     * The screen's part: time passes in frames of 16 ms and every shown window is drawn each frame,
     * which is what moves scrolls and drags that settle while frames are drawn.
     */
    private void frames(long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
            for (View root : roots()) {
                if (root.isAttachedToWindow() && root.getWidth() > 0) {
                    root.draw(canvas);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work, follows started and finished activities, and prints what changed. */
    private void settle(boolean printWindows) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a user's next tap comes after running animations (page scrolls, ripples) have ended
        frames(400);
        boolean changed = false;
        for (int i = 0; i < 10; i++) {
            ShadowActivity.IntentForResult forResult = shadowOf(current()).peekNextStartedActivityForResult();
            Intent next = shadowOf(current()).getNextStartedActivity();
            pendingRequest = forResult != null && forResult.intent == next ? forResult.requestCode : -1;
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() == null && pendingRequest >= 0) {
                // another app's screen (the gallery's pick): the pick verb answers it
                System.out.println("\n=== asked another app: " + next);
                askedRequest = pendingRequest;
                pendingRequest = -1;
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            show(next);
            changed = true;
        }
        boolean resumed = false;
        while (stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Integer request = requestCodes.remove(done);
            if (request != null && !stack.peek().get().isFinishing()) {
                // the screen below started this one for a result: it gets it back
                shadowOf(stack.peek().get()).callOnActivityResult(request,
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            done.pause().stop().destroy();
            resumed = true;
        }
        if (resumed && !current().isFinishing()) {
            stack.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
        }
        if (stack.size() == 1 && current().isFinishing()) {
            System.out.println("\n=== " + current().getClass().getName() + " finished: the app has no screen left");
            return;
        }
        if (!changed && !shownThisStep) {
            dump(current());
        }
        shownThisStep = false;
        printWindows(printWindows);
    }

    private void show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause().stop();
        }
        while (previous != null && previous.get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            previous = stack.peek();
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        if (pendingRequest >= 0) {
            requestCodes.put(stack.peek(), pendingRequest);
            pendingRequest = -1;
        }
        shownThisStep = true;
        shadowOf(Looper.getMainLooper()).idle();
        if (current().isFinishing()) {
            System.out.println("\n=== " + cls.getName() + " (finished at once)");
        } else {
            dump(current());
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    private void startServices(Application app) throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            System.out.println("service " + cls.getName() + " " + next);
            services.add(Robolectric.buildService(cls, next).create().startCommand(0, services.size() + 1).get());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The sync manager's part: each sync adapter of the app (its service's SyncAdapter meta-data)
     * runs once for every sync requested for its authority and an account of its type since the
     * last time, bound as the system binds it, and is waited for until it reports its end.
     */
    private void runSyncs(Application app) throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(info.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            String ns = "http://schemas.android.com/apk/res/android";
            String authority = xml.getAttributeValue(ns, "contentAuthority");
            for (Account account : AccountManager.get(app).getAccountsByType(xml.getAttributeValue(ns, "accountType"))) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
                String key = account + authority;
                int served = syncsRun.containsKey(key) ? syncsRun.get(key) : 0;
                if (status.syncRequests <= served) {
                    continue;
                }
                syncsRun.put(key, status.syncRequests);
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                Service service = Robolectric.buildService(cls).create().get();
                Object adapter = service.onBind(bind);
                final CountDownLatch finished = new CountDownLatch(1);
                final SyncResult[] result = new SyncResult[1];
                Class<?> contextType = Class.forName("android.content.ISyncContext");
                Object syncContext = Proxy.newProxyInstance(contextType.getClassLoader(), new Class<?>[] {contextType},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onFinished")) {
                                result[0] = (SyncResult) args[0];
                                finished.countDown();
                            }
                            return null;
                        });
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                Class.forName("android.content.ISyncAdapter").getMethod("startSync", contextType, String.class,
                        Account.class, Bundle.class).invoke(adapter, syncContext, authority, account, status.syncExtras);
                ShadowBinder.reset();
                // the main thread goes on meanwhile (the adapter may wait for answers delivered there)
                for (long end = SystemClock.uptimeMillis() + 30000; !finished.await(10, TimeUnit.MILLISECONDS)
                        && SystemClock.uptimeMillis() < end; ) {
                    frames(10);
                }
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
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setTotalSize(file.length());
                request.setBytesSoFar(file.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            System.out.println("download " + request.getUri() + " -> " + file + ": "
                    + (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? file.length() + " bytes" : "failed"));
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger goes down on the view's centre, moves through the offsets (pixels) and lifts. */
    private void drag(View view, String[] offsets) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i + 1 < offsets.length; i += 2) {
            float toX = at[0] + view.getWidth() / 2f + Float.parseFloat(offsets[i]);
            float toY = at[1] + view.getHeight() / 2f + Float.parseFloat(offsets[i + 1]);
            for (int step = 1; step <= 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            }
            x = toX;
            y = toY;
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Another app posts a notification; the system hands it to the app's notification listener. */
    private void notify(Application app, String[] parts) throws Exception {
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the app has no notification listener");
        }
        if (listener == null) {
            @SuppressWarnings("unchecked")
            Class<? extends NotificationListenerService> cls =
                    (Class<? extends NotificationListenerService>) Class.forName(found.get(0).serviceInfo.name);
            listener = Robolectric.buildService(cls).create().get();
            listener.onListenerConnected();
        }
        Notification notification = new Notification.Builder(app, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(parts[1])
                .setContentText(parts.length > 2 ? parts[2] : "")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .build();
        listener.onNotificationPosted(new StatusBarNotification(parts[0], parts[0], ++notificationId, null,
                1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** The launcher shows the app's home-screen widget and the user taps it. */
    private void tapWidget(Application app) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = app.getResources().getXml(receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(receiver.activityInfo.name);
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(cls, layout));
            System.out.println("widget " + cls.getName());
            print(widget, "  ", app.getResources());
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
                System.out.println("\n=== window " + window.getClass().getName());
                print(window, "", window.getResources());
                screenshot(window, "window");
            }
        }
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
        if (!Boolean.getBoolean("app.screenshots") || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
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
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
        String id = idName(v, res);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) {
            line.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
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
        if (found.size() <= index) {
            throw new IllegalArgumentException("no view #" + idName + " number " + index + " (found " + found.size() + ")");
        }
        return found.get(index);
    }

    private View findText(List<View> roots, String text) {
        List<View> found = new ArrayList<>();
        for (View root : roots) {
            collect(root, null, text, root.getResources(), found);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no shown view with the text \"" + text + "\"");
        }
        return found.get(0);
    }

    private static void collect(View v, String idName, String text, Resources res, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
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
        for (android.content.pm.ActivityInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + simpleName)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + simpleName + " in the manifest");
    }
}
