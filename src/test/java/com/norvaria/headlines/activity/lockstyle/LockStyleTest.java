/*
 * Runs the lock-style tab against a local StubServer, from picking a style in MainActivity's grid
 * through its editor to the LockScreen that LockScreenService adds once the screen goes off.
 * Built-in styles are checked by colour and wallpaper blur. Online styles are checked through
 * listing, download via AppHost.runDownloads, photo pick and crop, and apply. Failed downloads,
 * bad zips and list pages are driven through StyleDownloader and PatternListLoader directly. Each
 * test gets cleared singletons and a fresh server, and waitFor mixes sleeps with main-looper idles
 * so that network threads and posted callbacks both make progress.
 */
package com.norvaria.headlines.activity.lockstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.activity.lockstyle.data.StyleDatabase;
import com.norvaria.headlines.activity.lockstyle.data.StyleRecord;
import com.norvaria.headlines.activity.lockstyle.online.PatternListLoader;
import com.norvaria.headlines.activity.lockstyle.online.StyleDownloader;
import com.norvaria.headlines.activity.lockstyle.online.model.StyleItem;
import com.norvaria.headlines.custom.CropOnLinePictureActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.AppHost;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.download.BaseDownloader;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The lock-style tab: the built-in styles' editors, the online styles (list, download, photos) and the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockStyleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced for each test; a test that stops the server itself sets this to null, so stopServer
     * does not stop it twice.
     */
    private StubServer server;

    @Before
    public void newPhone() throws Exception {
        // Each class keeps a static singleton named instance; nulling them gives each test
        // helpers, prefs and lock screen state built on its own application, with nothing left
        // over from an earlier test.
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = StubServer.start();
        // The stub's address is published as the headlines.server system property before any
        // activity is built; stopServer clears it again.
        System.setProperty("headlines.server", server.url());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("headlines.server");
    }

    /** Lets the network threads and the main thread run until done says so. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about four seconds; when time runs out it returns quietly,
        // and the assertion that follows reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up fall at the same point; the up time is read again, so the gesture spans
        // whatever time has passed.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapItem(GridView grid, int position) {
        // The item view comes straight from the adapter, so the grid needs no laid-out children;
        // the position also serves as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LockScreen lockAfterScreenOff() {
        // Start id 1 starts the service; the screen-off broadcast and 500 ms of looper time give
        // it the chance to add the lock screen window.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Of all the views the window manager holds, the first LockScreen still attached is
        // returned; null when none was added.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // Depth-first, parent before children: the root itself is returned if it matches,
        // otherwise the first match in child order, or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aBuiltInStylesColourAndBlurShowOnTheNextLockScreen() throws Exception {
        // a wallpaper black on the left half, white on the right
        BufferedImage halves = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        // Columns 45 to 89 are set white, and the rest keep the new image's black, so the edge
        // falls exactly at the middle.
        for (int x = 45; x < 90; x++) {
            for (int y = 0; y < 160; y++) {
                halves.setRGB(x, y, 0xFFFFFF);
            }
        }
        // The image is written where LockerUtils puts the background, which is what the lock
        // screen's background bitmap is read from later.
        ImageIO.write(halves, "png", new File(LockerUtils.getBackgroundPath(app)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 is the built-in style whose editor, LockVerticalSlideStyleActivity, is
        // started for a result.
        tapItem((GridView) main.findViewById(R.id.grid_lock_style), 1);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LockVerticalSlideStyleActivity.class.getName(), edit.intent.getComponent().getClassName());
        LockVerticalSlideStyleActivity editor = Robolectric.buildActivity(LockVerticalSlideStyleActivity.class,
                edit.intent).setup().get();
        // the colour page: the third colour; the settings page: the blur slider half way
        GridView colours = first(editor.findViewById(R.id.pager), GridView.class);
        // Colour position 2 is picked with no item view; the lock screen later shows the date in
        // that colour.
        colours.performItemClick(null, 2, 2);
        View slider = editor.findViewById(R.id.sb_style_blur);
        // The tap lands at the middle of the track inside the padding: with width 300 and padding
        // 20 on each side, x is 20 + 260/2 = 150, half the blur range.
        tap(slider, slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f,
                slider.getHeight() / 2f);
        editor.findViewById(R.id.button_apply).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(1, PrefDao.getInstance(app).getInt("UNLOCK_MODE"));
        assertEquals(0, PrefDao.getInstance(app).getInt("MAIN_SCREEN_STYLE"));

        LockScreen lock = lockAfterScreenOff();
        // The date text takes the colour picked at position 2.
        assertEquals(0xFFF44336, ((TextView) lock.findViewById(R.id.plugin_calendar_date)).getCurrentTextColor());
        // the wallpaper itself (not the darker overlay shown under messages) is blurred: grey
        // across the edge between the halves, the far sides as they were
        lock.setBackgroundBlurView(false);
        Bitmap background = ((BitmapDrawable) lock.getBackground()).getBitmap();
        int w = background.getWidth();
        int h = background.getHeight();
        // A quarter of the way across is far from the edge, so the blur leaves it pure black.
        assertEquals(Color.BLACK, background.getPixel(w / 4, h / 2));
        // Three pixels left of the middle lies inside the black half, so its red channel rises
        // above 10 only if white was blurred across, yet stays under 128.
        int edge = Color.red(background.getPixel(w / 2 - 3, h / 2));
        assertTrue("edge " + edge, edge > 10 && edge < 128);
    }

    @Test
    public void anOnlineStyleIsListedDownloadedGivenAPhotoAndShownOnTheLockScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(R.id.grid_lock_style);
        // The grid reaches four items once the online list arrives, with the online styles Circles
        // at 2 and Frame at 3.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Circles", ((StyleItem) grid.getAdapter().getItem(2)).getTitle());
        tapItem(grid, 2);
        // runDownloads runs the download the tap asked for, so the install is done when it
        // returns.
        AppHost.runDownloads(app);
        // installed: it stands with the installed styles, the other online one still follows
        StyleRecord circles = (StyleRecord) grid.getAdapter().getItem(2);
        assertTrue(new File(circles.path, "style.json").exists());
        assertEquals("Frame", ((StyleItem) grid.getAdapter().getItem(3)).getTitle());

        // A second tap on the installed style opens its editor for a result.
        tapItem(grid, 2);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        LockOnlineStyleActivity editor = Robolectric.buildActivity(LockOnlineStyleActivity.class, edit.intent).setup().get();
        // a tap on the first photo shape (Region's hit test needs the native graphics the start
        // command has), then the gallery and the crop screen
        editor.onPictureChosen(0, 320, new File(circles.path, "photo_1.png").getAbsolutePath());
        // Choosing a shape starts the gallery for a result; its answer is a content Uri whose
        // stream the resolver serves from an image file on disk.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        final File photo = new File("stubs/data/news/images/tech_1.png");
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The chosen photo then starts the crop screen, and save is pressed only once its image
        // has loaded.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        final CropOnLinePictureActivity cropper = Robolectric.buildActivity(CropOnLinePictureActivity.class,
                crop.intent).setup().get();
        waitFor(() -> ((ImageView) cropper.findViewById(R.id.image)).getDrawable() != null);
        cropper.findViewById(R.id.button_save).performClick();
        waitFor(cropper::isFinishing);
        assertTrue(new File(circles.path, "photo_1.png").exists());
        // Results are handed back by hand, from crop to editor and later from editor to main,
        // because the test activities are not linked to their callers.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        final LockOnlineStyleActivity applying = editor;
        editor.findViewById(R.id.btn_style_apply).performClick();
        // Applying finishes asynchronously, so the test waits for the editor before checking
        // MAIN_SCREEN_STYLE 1 and the online style folder.
        waitFor(applying::isFinishing);
        assertEquals(1, PrefDao.getInstance(app).getInt("MAIN_SCREEN_STYLE"));
        assertTrue(new File(LockerUtils.getOnlineStylePath(app)).exists());
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Once main has the result, the selected mark is on the online style at 2 and no longer on
        // item 0.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_style_selected).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_style_selected).getVisibility());

        LockScreen lock = lockAfterScreenOff();
        // The lock screen's online style image view has a drawable.
        assertNotNull(((ImageView) lock.findViewById(R.id.iv_online_style)).getDrawable());
    }

    /** Save leaves the picture the photo crop shows usable (drawn, turned) until the screen closes. */
    @Test
    public void thePhotoCropKeepsItsPictureUsableUntilSaveCloses() throws Exception {
        // The bytes are read once, so each stream request gets a new ByteArrayInputStream over
        // them.
        final byte[] photo = Files.readAllBytes(new File("stubs/data/news/images/tech_1.png").toPath());
        Uri uri = Uri.parse("content://media/external/images/media/2");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        File saved = new File(app.getFilesDir(), "photo_crop.png");
        final CropOnLinePictureActivity cropper = Robolectric.buildActivity(CropOnLinePictureActivity.class, new Intent()
                .setData(uri).putExtra("EXTRA_FILE_NAME", saved.getPath()).putExtra("EXTRA_IMAGE_SIZE", 64)).setup().get();
        final ImageView image = (ImageView) cropper.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        cropper.findViewById(R.id.button_save).performClick();
        // Right after the click, before waiting for the finish, the shown bitmap must not be
        // recycled yet.
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        waitFor(cropper::isFinishing);
        assertTrue(saved.exists());
    }

    @Test
    public void aStyleThatFailsToDownloadOrUnzipIsNotInstalled() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(R.id.grid_lock_style);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        tapItem(grid, 2);
        // the server is gone when the phone fetches the zip
        server.stop();
        server = null;
        AppHost.runDownloads(app);
        assertEquals(app.getString(R.string.style_download_failed), ShadowToast.getTextOfLatestToast());
        // After the failure, position 2 is still an online StyleItem and not installed.
        assertTrue(grid.getAdapter().getItem(2) instanceof StyleItem);

        // downloaded files that are no zip, or whose entries leave the style folder
        final List<Integer> reported = new ArrayList<>();
        StyleDownloader downloader = new StyleDownloader(app);
        downloader.setListener(new BaseDownloader.DownloadListener() {
            @Override
            public void onDownloadStatus(String url, int type, int process, String message) {
                reported.add(type);
            }

            @Override
            public void onProgress(int state, int current, int total) {
            }
        });
        // broken.zip holds plain text, so it cannot be unzipped.
        File broken = new File(LockerUtils.getOnlineStylePath(app, "broken.zip"));
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        // escape.zip has a directory entry and a file entry whose ../.. would resolve to a place
        // outside the style folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(LockerUtils.getOnlineStylePath(app, "escape.zip")))) {
            out.putNextEntry(new ZipEntry("escape/"));
            out.putNextEntry(new ZipEntry("escape/../../outside.png"));
            out.write(1);
        }
        // install returns null for both and creates nothing outside; one status is reported per
        // failure, the second with type 16, and neither file counts as installed.
        assertNull(downloader.install("broken.zip", ""));
        assertNull(downloader.install("escape.zip", ""));
        assertFalse(new File(new File(LockerUtils.getStyleDir(app)).getParentFile(), "outside.png").exists());
        assertEquals(2, reported.size());
        assertEquals(16, (int) reported.get(1));
        assertFalse(downloader.isInstalled("broken.zip"));
        // The style table gets no row for either file.
        assertTrue(new StyleDatabase(app).query(1).isEmpty());
    }

    @Test
    public void aPagePastTheStylesIsEmptyAndNoServerIsAnError() throws Exception {
        final List<String> heard = new ArrayList<>();
        PatternListLoader loader = new PatternListLoader(app);
        loader.setListener(new PatternListLoader.PatternListCallback() {
            @Override
            public void onLoaded(List<StyleItem> items) {
                heard.add("loaded " + items.size());
            }

            @Override
            public void onError() {
                heard.add("error");
            }

            @Override
            public void onEmpty() {
                heard.add("empty");
            }
        });
        // Page 5 lies past the stub's styles and must end in onEmpty.
        loader.loadPage(5);
        waitFor(() -> heard.size() == 1);
        server.stop();
        server = null;
        // With the server stopped, page 0 ends in onError; the order of both callbacks is checked
        // as one list.
        loader.loadPage(0);
        waitFor(() -> heard.size() == 2);
        assertEquals("[empty, error]", heard.toString());
    }
}
