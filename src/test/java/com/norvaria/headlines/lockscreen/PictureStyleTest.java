/*
 * Tests the picture unlock styles in two halves. In set-up, the PIN or pattern screens start the
 * picture set-up for result, and the gallery's answer is a content Uri backed by a file. The crop
 * screens then decode, turn and save the picture under the pnin or gpin paths. On the lock screen,
 * lockWith stores the styles, raises the lock and opens its password page. Touches at computed key
 * or cell centres must leave the lock window on a wrong code and remove it on the right one. Async
 * work is awaited by waitFor, which mixes real sleeps with main-looper idles.
 */
package com.norvaria.headlines.lockscreen;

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
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.activity.password.pattern.LockPatternSetupActivity;
import com.norvaria.headlines.activity.password.picture.LockPictureSetupActivity;
import com.norvaria.headlines.custom.CropGridPictureActivity;
import com.norvaria.headlines.custom.CropPictureActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.PluginItem;
import com.norvaria.headlines.utils.ShareImageUtil;
import com.norvaria.headlines.utils.UnlockStyleUtils;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.BaseLockLayout;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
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

/** The picture unlock styles: their pictures set through the crop screens, and their unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PictureStyleTest {
    /**
     * A PNG read from the file system relative to the working directory. It serves as the
     * gallery's photo and is copied as a decodable key picture.
     */
    private static final String PHOTO = "stubs/data/news/images/tech_1.png";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newManager() throws Exception {
        // No PIN, pattern or style is stored here, so each test saves what it needs before
        // locking.
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // --- the phone's part: the gallery, touches, time

    /** The gallery answers with the file as a content Uri, as a phone's gallery does. */
    private Intent galleryAnswer(String path) {
        final File file = new File(path);
        // The Uri ends in the file name's hash code, so the same name always maps to the same Uri.
        // The file is opened only when the stream is read, and a missing file gives a null stream,
        // which the lost-picture test relies on.
        Uri uri = Uri.parse("content://media/external/images/media/" + file.getName().hashCode());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        return new Intent().setData(uri);
    }

    /** Lets the screen's loader thread and the main thread run until done says so. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 20 ms real sleep and a full looper idle, about 2 s. It ends
        // silently when time runs out, so the caller's next assertion is what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(View view, float x, float y) {
        // Both events share one down time, so they form a single gesture. The 80 ms hold lets the
        // down be handled first, and the 400 ms idle runs what the tap posted.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The centre of digit key d of the picture keypad (style 5), in the pad's pixels. */
    private static void tapPictureKey(View pad, int d) {
        // The key edge is the pad width over 5.5, passed to getKeyPosition truncated to int. On a
        // 720-pixel pad the edge is about 130.9 and the key box is 130. The tap lands about 65.5
        // pixels right of and below the returned corner.
        float cell = pad.getWidth() / 5.5f;
        Point key = ShareImageUtil.getKeyPosition(d, pad.getWidth(), pad.getHeight(), (int) cell, (int) cell);
        tap(pad, key.x + cell / 2, key.y + cell / 2);
    }

    /** Key d of the 3 x 4 picture grid (1-9 on the top rows, 0 under 8). */
    private static void tapGridKey(View grid, int d) {
        // Cells are a third of the width on each side, counted left to right and then down. Digit
        // 1 is index 0 and 0 is index 10. On a 720-pixel grid each cell is 240, so 0 is tapped at
        // x 360, y 840, the centre of column 1, row 3.
        int index = d == 0 ? 10 : d - 1;
        float key = grid.getWidth() / 3f;
        tap(grid, key * (index % 3) + key / 2, key * (index / 3) + key / 2);
    }

    /** Draws through the cells (row, column pairs) of a 3 x 3 pattern view. */
    private static void drawPattern(View grid, int... cells) {
        // Cells come as row, column pairs, so the count must be even. The first pair sends DOWN
        // and later pairs send MOVE, with x taken from the column and y from the row. For example,
        // pair 1, 2 on a 720-pixel grid lands at x 600, y 360. The UP repeats the last cell, and
        // the 600 ms idle lets the lock act on the finished pattern.
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    cell * cells[i + 1] + cell / 2, cell * cells[i] + cell / 2, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                cell * cells[cells.length - 1] + cell / 2, cell * cells[cells.length - 2] + cell / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    // --- the lock screen

    private LockScreen lockWindow() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    /** Stores the password of the style, turns the screen off and opens the lock's password page. */
    private LockScreen lockWith(int unlockStyle, int passwordStyle) {
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", unlockStyle);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", passwordStyle);
        // Screen-off must raise a lock window, since the result is used without a null check.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LockScreen lock = lockWindow();
        ((BaseLockLayout) lock.findViewById(R.id.lock_workspace)).showPasswordPage();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Runs about 37 frames of 16 ms, each followed by a draw into a 1 x 1 bitmap. This lets
        // frame-timed and draw-time work of the page run before the test taps.
        for (int t = 0; t < 600; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            lock.draw(canvas);
        }
        return lock;
    }

    // --- set-up

    @Test
    public void theKeyPicturesAreCroppedFromTheGalleryBeforeThePinIsSet() throws Exception {
        LockNumberActivity pin = Robolectric.buildActivity(LockNumberActivity.class,
                UnlockStyleUtils.getStyleIntent(app, 5)).setup().get();
        // For style 5 set up from scratch, the PIN screen first starts the picture set-up for
        // result.
        ShadowActivity.IntentForResult pictures = shadowOf(pin).getNextStartedActivityForResult();
        assertEquals(LockPictureSetupActivity.class.getName(), pictures.intent.getComponent().getClassName());

        LockPictureSetupActivity setup = Robolectric.buildActivity(LockPictureSetupActivity.class,
                pictures.intent).setup().get();
        // Tapping key 3 starts a gallery pick. The gallery's answer then starts the crop screen
        // with that key's file name.
        tapPictureKey(((ViewGroup) setup.findViewById(R.id.picture_keys)).getChildAt(0), 3);
        ShadowActivity.IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, galleryAnswer(PHOTO));
        ShadowActivity.IntentForResult crop = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals("pnin_3.png", crop.intent.getStringExtra("UNLOCK_BITMAP_PATH"));

        final CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, crop.intent).setup().get();
        // The picture loads asynchronously, so the test waits for it to show before saving, then
        // waits for the screen to finish.
        waitFor(() -> ((ImageView) cropper.findViewById(R.id.image)).getDrawable() != null);
        cropper.findViewById(R.id.button_save).performClick();
        waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Only the tapped key's picture is written; key 4 gets no file.
        assertTrue(new File(LockerUtils.getPninPath(app, "3")).exists());
        assertFalse(new File(LockerUtils.getPninPath(app, "4")).exists());

        setup.findViewById(R.id.btn_picture_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The PIN screen stays open after the pictures come back OK, so PIN entry follows.
        shadowOf(pin).receiveResult(pictures.intent, Activity.RESULT_OK, null);
        assertFalse(pin.isFinishing());
    }

    @Test
    public void onlyANewPictureStyleAsksForPicturesAndLeavingThemLeavesTheSetUp() {
        Intent verify = UnlockStyleUtils.getStyleIntent(app, 5).putExtra("verify_password", true);
        // With verify_password set, nothing is started, so checking an existing password asks for
        // no pictures.
        LockNumberActivity check = Robolectric.buildActivity(LockNumberActivity.class, verify).setup().get();
        assertNull(shadowOf(check).getNextStartedActivity());
        LockPatternSetupActivity pattern = Robolectric.buildActivity(LockPatternSetupActivity.class,
                UnlockStyleUtils.getStyleIntent(app, 3)).setup().get();
        ShadowActivity.IntentForResult pictures = shadowOf(pattern).getNextStartedActivityForResult();
        assertEquals(3, pictures.intent.getIntExtra("UNLOCK_STYLE", 0));
        // Cancelling the picture set-up ends the pattern set-up with RESULT_CANCELED.
        shadowOf(pattern).receiveResult(pictures.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pattern.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pattern).getResultCode());
    }

    @Test
    public void theCropScreenTurnsThePictureAndPicksAnother() throws Exception {
        Intent intent = galleryAnswer(PHOTO).setClass(app, CropPictureActivity.class)
                .putExtra("UNLOCK_BITMAP_PATH", "pnin_1.png");
        final CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
        final ImageView image = (ImageView) cropper.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = shown.getWidth();
        int height = shown.getHeight();
        cropper.findViewById(R.id.fl_right_rotate).performClick();
        // Waits until the shown bitmap is a different object, then checks its width and height are
        // swapped.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != shown);
        assertEquals(height, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        cropper.findViewById(R.id.fl_select_image).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(cropper).getNextStartedActivityForResult().intent.getAction());
    }

    /** Save leaves the picture it shows usable (drawn, turned) until the screen closes. */
    @Test
    public void theCropScreenKeepsItsPictureUsableUntilSaveCloses() throws Exception {
        Intent intent = galleryAnswer(PHOTO).setClass(app, CropPictureActivity.class)
                .putExtra("UNLOCK_BITMAP_PATH", "pnin_6.png");
        final CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
        final ImageView image = (ImageView) cropper.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        cropper.findViewById(R.id.button_save).performClick();
        // Checked straight after the click, before the screen finishes.
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        waitFor(cropper::isFinishing);
        assertTrue(new File(LockerUtils.getPninPath(app, "6")).exists());
    }

    @Test
    public void aLostPictureIsToldAndNothingIsSaved() throws Exception {
        Intent intent = galleryAnswer("no/such/photo.png").setClass(app, CropPictureActivity.class)
                .putExtra("UNLOCK_BITMAP_PATH", "pnin_2.png");
        CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
        // The missing file gives a null stream, which the screen reports with the picture_lost
        // toast. Save then neither finishes the screen nor writes the key-2 file.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.picture_lost), ShadowToast.getTextOfLatestToast());
        cropper.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cropper.isFinishing());
        assertFalse(new File(LockerUtils.getPninPath(app, "2")).exists());
    }

    // --- the lock screen, one style each

    @Test
    public void thePictureKeypadWithoutPicturesUnlocksWithTheRightKeys() {
        new ConfigStore(app).saveName("1234", 0);
        LockScreen lock = lockWith(5, 1);
        View pad = lock.findViewById(R.id.digit_locker);
        // The wrong code 1235 leaves the lock window attached; the stored 1234 removes it.
        for (int d : new int[] {1, 2, 3, 5}) {
            tapPictureKey(pad, d);
        }
        assertNotNull(lockWindow());
        for (int d : new int[] {1, 2, 3, 4}) {
            tapPictureKey(pad, d);
        }
        assertNull(lockWindow());
    }

    @Test
    public void aPictureThatCannotBeDecodedLeavesOnlyItsOwnKeyEmpty() throws Exception {
        // With invalid image data disallowed, the shadow BitmapFactory fails on the text bytes
        // written as key 3's picture. Key 4 gets a copy of the real PNG.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        java.nio.file.Files.write(new File(LockerUtils.getPninPath(app, "3")).toPath(), "broken".getBytes());
        java.nio.file.Files.copy(new File(PHOTO).toPath(), new File(LockerUtils.getPninPath(app, "4")).toPath());
        View pad = lockWith(5, 1).findViewById(R.id.digit_locker);
        Canvas canvas = new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        // The shadow canvas records drawn bitmaps in its description, and key 4's file name must
        // appear there.
        assertTrue(shadowOf(canvas).getDescription().contains("pnin_4.png"));
    }

    @Test
    public void theGridIsCutIntoTwelveTilesAndItsKeysUnlock() throws Exception {
        Intent intent = galleryAnswer(PHOTO).setClass(app, CropGridPictureActivity.class);
        final CropGridPictureActivity cropper = Robolectric.buildActivity(CropGridPictureActivity.class, intent).setup().get();
        waitFor(() -> ((ImageView) cropper.findViewById(R.id.image)).getDrawable() != null);
        // The grid crop takes no key path. Saving cuts the picture into gpin files 0 to 11.
        cropper.findViewById(R.id.button_save).performClick();
        waitFor(cropper::isFinishing);
        for (int i = 0; i < 12; i++) {
            assertTrue(new File(LockerUtils.getGpinPath(app, String.valueOf(i))).exists());
        }

        new ConfigStore(app).saveName("2580", 0);
        LockScreen lock = lockWith(8, 1);
        View grid = lock.findViewById(R.id.digit_locker);
        // With style 8 and PIN 2580, the code 2589 keeps the lock and 2580 removes it, with 0
        // taken from the key under 8.
        for (int d : new int[] {2, 5, 8, 9}) {
            tapGridKey(grid, d);
        }
        assertNotNull(lockWindow());
        for (int d : new int[] {2, 5, 8, 0}) {
            tapGridKey(grid, d);
        }
        assertNull(lockWindow());
    }

    private void saveZigzag() {
        // The pattern that unlocks below draws the row, column pairs 0,0, 0,1, 1,1 and 2,1, the
        // same as these items in the same order.
        new ConfigStore(app).saveItems(Arrays.asList(new PluginItem(0, 0), new PluginItem(0, 1),
                new PluginItem(1, 1), new PluginItem(2, 1)));
    }

    @Test
    public void thePatternOnPicturesUnlocksWithTheStoredPattern() {
        saveZigzag();
        LockScreen lock = lockWith(3, 2);
        View grid = lock.findViewById(R.id.pattern_locker);
        // This try ends at row 1, column 2 instead of row 2, column 1, so the lock stays.
        drawPattern(grid, 0, 0, 0, 1, 1, 1, 1, 2);
        assertNotNull(lockWindow());
        drawPattern(grid, 0, 0, 0, 1, 1, 1, 2, 1);
        assertNull(lockWindow());
    }

    @Test
    public void theMixPatternUnlocksWithTheStoredPattern() {
        saveZigzag();
        LockScreen lock = lockWith(2, 2);
        View grid = lock.findViewById(R.id.pattern_locker);
        // The stored cells drawn backwards keep the lock, so the order counts, not just the set of
        // cells.
        drawPattern(grid, 2, 1, 1, 1, 0, 1, 0, 0);
        assertNotNull(lockWindow());
        drawPattern(grid, 0, 0, 0, 1, 1, 1, 2, 1);
        assertNull(lockWindow());
    }
}
