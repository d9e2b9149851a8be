/*
 * Robolectric tests drive the wallpaper screens end to end against a local stub server. Before
 * each test, newPhone starts the server, points the app at it through the headlines.server system
 * property and clears the request-queue singleton. Each test then builds an activity and lets the
 * main looper and Volley's threads run through waitFor until the UI reaches the expected state. It
 * then checks adapters, views, preferences and the files written. Helpers all and grid walk the
 * view tree to find pagers and category grids, online builds a WallPaper aimed at the server, and
 * pickAndCrop feeds a gallery Uri through the local screen into the crop screen.
 */
package com.norvaria.headlines.activity.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import com.norvaria.headlines.activity.wallpaper.adapter.WallPaperAdapter;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.custom.CropBackgroundActivity;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.prefs.VunglePrefs;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.utils.AppConstants;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ads.BaseAdManager;
import com.norvaria.headlines.utils.ads.WallpaperFinishedAd;
import com.norvaria.headlines.utils.image.ImageLoader;
import com.norvaria.headlines.ztui.CustomViewPager;
import com.norvaria.headlines.ztui.NotifyAdDialog;
import com.norvaria.headlines.ztui.WallpaperFinishedDialog;
import com.norvaria.headlines.ztui.ZoomImageView;
import com.vungle.publisher.VunglePub;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The wallpaper tab against the stub server, the preview's download and set, and the local crop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WallpaperTest {
    /**
     * The application Robolectric runs the test in; preferences, files and the shadow content
     * resolver used below all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void newPhone() throws Exception {
        server = StubServer.start();
        // Set before any activity is built, so the app's first requests already go to this server.
        System.setProperty("headlines.server", server.url());
        // a first answer warms the server up, so the app's requests get theirs within Volley's timeout
        new java.net.URL(server.url() + "/v1/diylocker/mainscreen/wallpaper?category=hot").openStream().close();
        // Nulling the static instance by reflection means the holder is built afresh in this test,
        // not carried over from one whose server is already stopped.
        Field queue = RequestQueueHolder.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    @After
    public void stopServer() {
        // Stopping the server and clearing the property leaves nothing for the next test's setup
        // to inherit.
        server.stop();
        System.clearProperty("headlines.server");
    }

    /** Lets the phone run (the server answers, tasks finish) until done holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // idleFor only moves the looper's simulated clock and runs the tasks that fall due; the
        // real sleep gives Volley's network and delivery threads time to answer between rounds.
        // The loop ends as soon as done holds, so a quick answer costs a single round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more so a condition that never held fails as an assertion, not as a silent
        // timeout.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first, pre-order walk that appends every view of type cls, the root included, to found
     * and returns that same list. Callers can therefore pass a new list inline, and get(0) means
     * the first match in tree order.
     */
    private static <T extends View> List<T> all(View view, Class<T> cls, List<T> found) {
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        // The instanceof check sits in the loop condition, so a leaf view just skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), cls, found);
        }
        return found;
    }

    /** The grid of the wallpaper tab that shows the server's category. */
    private static RecyclerView grid(Activity main, String category) {
        for (RecyclerView grid : all(main.getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>())) {
            // Empty adapters are skipped before getItem(0). A grid is matched by its first item's
            // category, so a tab whose page has not arrived yet gives null and waitFor keeps
            // polling.
            if (grid.getAdapter() instanceof WallPaperAdapter && !((WallPaperAdapter) grid.getAdapter()).isEmpty()
                    && category.equals(((WallPaperAdapter) grid.getAdapter()).getItem(0).category)) {
                return grid;
            }
        }
        return null;
    }

    /**
     * Only url and reportUrl are set, both pointing at the stub server. For example,
     * online("love_2.png") gives server.url() + "/wallpaper/images/love_2.png".
     */
    private WallPaper online(String name) {
        WallPaper wallPaper = new WallPaper();
        wallPaper.url = server.url() + "/wallpaper/images/" + name;
        wallPaper.reportUrl = server.url() + "/v1/diylocker/mainscreen/wallpaper/report?name=" + name;
        return wallPaper;
    }

    @Test
    public void eachCategoryTabListsItsWallpapersFromTheServer() throws Exception {
        // setup() runs create, start, resume and visible, so the pager and its first tab exist on
        // return.
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomViewPager pager = all(main.getWindow().getDecorView(), CustomViewPager.class, new ArrayList<CustomViewPager>()).get(0);
        // Seven tabs, and the loop below relies on tab i showing AppConstants.categories[i].
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.wallpaper_category_love), pager.getAdapter().getPageTitle(1));
        for (int i = 0; i < 7; i++) {
            // false switches the page without a smooth scroll, so the new tab is built at once.
            pager.setCurrentItem(i, false);
            final String category = AppConstants.categories[i];
            waitFor(() -> grid(main, category) != null);
            WallPaper first = ((WallPaperAdapter) grid(main, category).getAdapter()).getItem(0);
            // The stub's first item of each category is named after it; for "hot" the expected url
            // ends in /wallpaper/images/hot_1.png.
            assertEquals(server.url() + "/wallpaper/images/" + category + "_1.png", first.url);
        }
    }

    /** The footer asks for the next page until the server has none, then says so. */
    @Test
    public void gridPagesUntilTheServerHasNoMore() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> grid(main, "hot") != null);
        final RecyclerView grid = grid(main, "hot");
        final WallPaperAdapter adapter = (WallPaperAdapter) grid.getAdapter();
        // The first page from the server holds 18 items.
        assertEquals(18, adapter.getItems().size());
        final String noMore = main.getString(R.string.wallpaper_load_nomore);
        // the user keeps scrolling to the end of the grid
        waitFor(() -> {
            // Each round scrolls to the last item so the footer is bound, which is what asks for
            // the next page. Polling stops once the footer reads the no-more text.
            grid.scrollToPosition(adapter.getItemCount() - 1);
            TextView more = (TextView) grid.findViewById(R.id.tv_more);
            return more != null && noMore.equals(more.getText().toString());
        });
        // The total across all pages is 20, so the pages after the first added 2 before the server
        // reported no more.
        assertEquals(20, adapter.getItems().size());
    }

    /** A grid whose view is built again (its tab left and come back to) goes on at its next page. */
    @Test
    public void aGridShownAgainLoadsThePageAfterItsLast() throws Exception {
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> grid(main, "hot") != null);
        CustomViewPager pager = all(main.getWindow().getDecorView(), CustomViewPager.class, new ArrayList<CustomViewPager>()).get(0);
        // Going to tab 3 and back to tab 0, the hot tab, lets the hot tab's view be built again.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(0, false);
        // Looked up only after the return, since the view found before leaving may have been
        // replaced.
        final RecyclerView grid = grid(main, "hot");
        final WallPaperAdapter adapter = (WallPaperAdapter) grid.getAdapter();
        final String noMore = main.getString(R.string.wallpaper_load_nomore);
        waitFor(() -> {
            grid.scrollToPosition(adapter.getItemCount() - 1);
            TextView more = (TextView) grid.findViewById(R.id.tv_more);
            return more != null && noMore.equals(more.getText().toString());
        });
        // The same total of 20 as a fresh grid shows that the rebuilt grid went on from its next
        // page, without refetching or skipping a page.
        assertEquals(20, adapter.getItems().size());
    }

    @Test
    public void anUnreachableServerShowsTheRetryViewWhoseTapLoads() throws Exception {
        // A local address with nothing listening, so the first load fails quickly; it must be set
        // before the activity is built.
        System.setProperty("headlines.server", "http://127.0.0.1:1");
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomViewPager pager = all(main.getWindow().getDecorView(), CustomViewPager.class, new ArrayList<CustomViewPager>()).get(0);
        // The pager's children need not be in page order; the one at left 0 is the page shown at
        // the start.
        View vip = pager.getChildAt(0).getLeft() == 0 ? pager.getChildAt(0) : pager.getChildAt(1);
        final View noInfo = vip.findViewById(R.id.rl_no_info);
        waitFor(() -> noInfo.getVisibility() == View.VISIBLE);
        // The real server is restored before the tap, so the retry's request succeeds.
        System.setProperty("headlines.server", server.url());
        noInfo.performClick();
        waitFor(() -> grid(main, "hot") != null);
        // The retry view hides once the grid has items.
        assertEquals(View.GONE, noInfo.getVisibility());
    }

    /** With the server's style_show_ad on and no video to play, the dialog's timeout unlocks the wallpaper. */
    @Test
    public void vipWallpaperIsUnlockedThroughTheAdDialogOnce() throws Exception {
        // Set before the activity is built, so the first tap on a grid item already sees ad mode
        // on.
        new BasePrefs(app).putBoolean("style_show_ad", true);
        // The shared Vungle instance is initialized before the activity that uses it is built.
        VunglePub.getInstance().init(app, "");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        final Activity main = phone.get();
        waitFor(() -> grid(main, "hot") != null);
        RecyclerView grid = grid(main, "hot");
        WallPaper first = ((WallPaperAdapter) grid.getAdapter()).getItem(0);
        // With ad mode on, the first tap shows the ad dialog instead of starting the preview, as
        // the two asserts below check.
        grid.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NotifyAdDialog && dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Ten seconds of simulated time lets the dialog's timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isShowing());
        // The unlock is stored in VunglePrefs under the item's imageUrl, and this is what lets a
        // later tap skip the dialog.
        assertTrue(new VunglePrefs(app).getBoolean(first.imageUrl, false));
        // The preview is started only after the unlock.
        assertEquals(WallpaperOLPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The grid's items are handed over through LockerApplication.wallPapers, with the tapped
        // item at index 0.
        assertEquals(first, LockerApplication.wallPapers.get(0));

        // The second tap on the same item opens the preview directly: the dialog stays hidden and
        // an activity is started.
        grid.getChildAt(0).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // the grid's ad listener leaves the shared Vungle player with the screen
        phone.pause().stop().destroy();
    }

    @Test
    public void previewDownloadsThenSetsTheWallpaperAsTheLockScreenBackground() throws Exception {
        // The shared list holds just this item, so EXTRA_POSITION 0 makes the preview load it.
        final WallPaper wallPaper = online("love_2.png");
        LockerApplication.wallPapers.clear();
        LockerApplication.wallPapers.add(wallPaper);
        final WallpaperOLPreviewActivity preview = Robolectric.buildActivity(WallpaperOLPreviewActivity.class,
                new Intent().putExtra("EXTRA_POSITION", 0)).setup().get();
        // Both the item's loaded flag and the hidden loading layout must hold before the buttons
        // are used.
        waitFor(() -> wallPaper.loaded && preview.mLoadingLl.getVisibility() == View.GONE);

        preview.mDownloadIv.performClick();
        // The download button turning INVISIBLE marks the end of the save.
        waitFor(() -> preview.mDownloadIv.getVisibility() == View.INVISIBLE);
        // The data copy's path is derived from the wallpaper's url, so the same url always maps to
        // the same file.
        String dataPath = WallpaperFileUtils.getDataBackgroundFile(app, wallPaper.url);
        assertTrue(new File(dataPath).exists());

        // The current background is deleted first, so the size check below proves the set step
        // wrote it anew.
        new File(LockerUtils.getBackgroundPath(app)).delete();
        preview.mSetWallpaperIv.performClick();
        waitFor(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The preference records the data copy's path, not the background path.
        assertEquals(dataPath, new BasePrefs(app).getString("CURRENT_BACKGROUND_FILE_NAME", null));
        BitmapFactory.Options background = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without decoding pixels.
        background.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(LockerUtils.getBackgroundPath(app), background);
        // 720 by 1280 is the configured screen: 360 by 640 dp at xhdpi, which is 2 pixels per dp.
        assertEquals(720, background.outWidth);
        assertEquals(1280, background.outHeight);
        // Setting the wallpaper also leaves a blurred bitmap cached under KEY_WALLPAPER_BLUR.
        assertNotNull(ImageLoader.getInstance(app).getBitmap("KEY_WALLPAPER_BLUR"));
    }

    /** A picture the server cannot give offers a retry, and download stays a no-op. */
    @Test
    public void aWallpaperThatFailsToLoadOffersRetryAndIsNotSaved() throws Exception {
        // A name the stub server has no picture for, so the load fails.
        final WallPaper wallPaper = online("gone.png");
        LockerApplication.wallPapers.clear();
        LockerApplication.wallPapers.add(wallPaper);
        final WallpaperOLPreviewActivity preview = Robolectric.buildActivity(WallpaperOLPreviewActivity.class,
                new Intent().putExtra("EXTRA_POSITION", 0)).setup().get();
        final View retry = preview.findViewById(R.id.reload_iv);
        // The retry button being on screen and the loading layout hidden mark the failed load as
        // settled.
        waitFor(() -> retry.isShown() && preview.mLoadingLl.getVisibility() == View.GONE);
        preview.mDownloadIv.performClick();
        // Half a second is enough for any work the tap might post; the loading frame stays GONE
        // and no file is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, preview.mLoadingFl.getVisibility());
        assertFalse(wallPaper.isDownloaded(app));
    }

    /** The gallery's picture, as the gallery gives it: a content Uri. The crop screen opens on it. */
    private CropBackgroundActivity pickAndCrop(Activity local) throws Exception {
        // The tap asks the gallery with ACTION_PICK; the result comes back below under request
        // code 16.
        local.findViewById(R.id.tv_local_gallery).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(local).getNextStartedActivityForResult().intent.getAction());
        // The path is relative to the directory the tests run from, the same stub data the server
        // serves.
        final byte[] picture = Files.readAllBytes(new File("stubs/data/wallpaper/images/flower_2.png").toPath());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes for the Uri, so the picture can only be
        // read through the resolver, not as a file.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(picture));
        // Delivers the pick the way the gallery would: request code 16, RESULT_OK and the Uri as
        // data.
        shadowOf(local).callOnActivityResult(16, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = shadowOf(local).getNextStartedActivityForResult().intent;
        // The crop screen is started on the same Uri.
        assertEquals(uri, crop.getData());
        final CropBackgroundActivity activity = Robolectric.buildActivity(CropBackgroundActivity.class, crop).setup().get();
        final ZoomImageView zoom = (ZoomImageView) activity.findViewById(R.id.zoom_image_view);
        // imageWidth turns positive once the zoom view has decoded the picture, after which the
        // crop buttons can be used.
        waitFor(() -> zoom.imageWidth > 0);
        return activity;
    }

    @Test
    public void aGalleryPictureIsCroppedToTheScreenAndSetAsBackground() throws Exception {
        Activity local = Robolectric.buildActivity(WallpaperLocalActivity.class).setup().get();
        final CropBackgroundActivity crop = pickAndCrop(local);
        // The positive button crops to the screen and finishes with the result path in final_path.
        crop.findViewById(R.id.positive_button).performClick();
        waitFor(crop::isFinishing);
        Intent result = shadowOf(crop).getResultIntent();
        String path = result.getStringExtra("final_path");
        // The cropped file is written under the background data directory.
        assertTrue(path.startsWith(WallpaperFileUtils.getBackgroundDataDir(app)));
        BitmapFactory.Options cropped = new BitmapFactory.Options();
        cropped.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, cropped);
        // The crop matches the 720 by 1280 screen.
        assertEquals(720, cropped.outWidth);
        assertEquals(1280, cropped.outHeight);

        final BasePrefs prefs = new BasePrefs(app);
        // The crop's result is handed back to the local screen under request code 17; the local
        // screen then saves the path in the preference and writes the background file.
        shadowOf(local).callOnActivityResult(17, Activity.RESULT_OK, result);
        waitFor(() -> path.equals(prefs.getString("CURRENT_BACKGROUND_FILE_NAME", null)));
        assertTrue(new File(LockerUtils.getBackgroundPath(app)).exists());
    }

    /** Cancel keeps the whole picture, scaled to the screen: the data copy is the compressed file. */
    @Test
    public void cancelledCropReturnsTheWholePicture() throws Exception {
        Activity local = Robolectric.buildActivity(WallpaperLocalActivity.class).setup().get();
        final CropBackgroundActivity crop = pickAndCrop(local);
        // Cancel still finishes with RESULT_OK and a final_path.
        crop.findViewById(R.id.cancel_button).performClick();
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        File data = new File(shadowOf(crop).getResultIntent().getStringExtra("final_path"));
        // The data copy matches the download file of the same name byte for byte, so no crop was
        // applied.
        assertArrayEquals(Files.readAllBytes(new File(WallpaperFileUtils.getDownloadFile(app, data.getName())).toPath()),
                Files.readAllBytes(data.toPath()));
    }

    /** The ad close button of the dialog shown once a wallpaper is set lets the ad go. */
    @Test
    public void theFinishedDialogsAdCloseReleasesTheAd() throws Exception {
        // The finished-ad manager is a shared instance, so this test's dialog and the manager must
        // be wired by hand.
        WallpaperFinishedAd ads = WallpaperFinishedAd.getInstance(app);
        WallpaperFinishedDialog dialog = new WallpaperFinishedDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setAdController(ads);
        dialog.show();
        // The listener is set after show(), as it would be once the dialog is on screen.
        ads.setListener(dialog);
        dialog.findViewById(R.id.ad_close).performClick();
        // Runs any work the close button posted before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // BaseAdManager's listener field is private, so it is read by reflection; null shows that
        // closing the dialog detached it from the ad.
        Field listener = BaseAdManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertNull(listener.get(ads));
    }
}
