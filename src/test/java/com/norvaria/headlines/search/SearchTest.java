/*
 * Drives the app's search end to end under Robolectric. Each test first resets the process-wide
 * singletons by reflection, starts a StubServer and points the app at it through the
 * headlines.server system property. It then works either the lock screen, reached by a screen-off
 * broadcast, or SearchActivity. The helpers click, type and run the main looper, and browser()
 * pops the next started activity to read the URL and window flag that the search put into the
 * DetailBrowserActivity intent. reported() polls the stub's search count, so each test checks that
 * the query reached the server as well as that the page opened.
 */
package com.norvaria.headlines.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.SearchActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.receiver.BatteryHelper;
import com.norvaria.headlines.receiver.PackageMonitor;
import com.norvaria.headlines.receiver.PhoneStateHelper;
import com.norvaria.headlines.receiver.ScreenStateHelper;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.helper.AdModeHandler;
import com.norvaria.headlines.ztui.lockscreen.LockScreen;
import com.talvivia.android.browserlibrary.DetailBrowserActivity;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    /**
     * Every expected browser URL is this prefix followed by the query as URLEncoder encodes it.
     * Spaces become plus, so "best pizza" gives "best+pizza" and "c++ & java" gives
     * "c%2B%2B+%26+java". An empty query leaves the bare prefix.
     */
    private static final String TEMPLATE = "http://www.searchthis.com/web?mgct=sb&o=PARTNER_ID&q=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in newPhone and stopped in stopServer. The last test also stops it midway, so stop
     * is then called a second time.
     */
    private StubServer server;

    /** The manager, the state helpers and the hot-word loader are process-wide: each test's phone gets new ones. */
    @Before
    public void newPhone() throws Exception {
        // Each listed class keeps its singleton in a static field named instance. Nulling it means
        // the next lookup cannot reuse an object made for an earlier test's application.
        // getDeclaredField throws, and so fails setup, if a class has no such field.
        for (Class<?> cls : new Class<?>[] {LockScreenManager.class, ScreenStateHelper.class,
                PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class, AdModeHandler.class,
                NotificationOverlay.class, PrefDao.class, LockerDbHelper.class, RequestQueueHolder.class,
                HotWordManager.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The hot-word card is static too. Clearing it lets the first test prove the title comes
        // from this run's fetch, and lets the Japanese test prove the card stays null.
        LockerApplication.hotWordCard = null;
        server = StubServer.start();
        // The app's requests reach the stub through this property, so it is set before any service
        // or activity is built in a test.
        System.setProperty("headlines.server", server.url());
        // the stub's first answer in a process is slow (its classes load): not the app's first request
        try (InputStream in = new URL(server.url() + "/v1/diylocker/card/hotwords?campaign=us").openStream()) {
            // One byte is enough, since the only aim is that the stub has answered once before the
            // timed waits begin.
            in.read();
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property stops a later test class in the same JVM from reaching this
        // stopped server's port.
        System.clearProperty("headlines.server");
    }

    /** The main thread goes on (the stub's answers arrive on it) until the condition holds or a minute has passed. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Polls against a deadline of 60 000 ms. Each pass runs every due main-looper task, then
        // sleeps 10 ms so the stub's worker threads can post their answers. The condition is read
        // once more after the loop, so a result that lands on the last pass still counts. On
        // timeout it returns false and the caller's assertTrue fails.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private LockScreen screenOff() {
        // The service is created and started (no flags, start id 1) before ACTION_SCREEN_OFF is
        // sent, so whatever it sets up on creation is in place when the broadcast goes out.
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Half a second of looper time lets the posted and delayed tasks that attach the
        // lock-screen window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Drains every recorded activity start, so a later browser() call sees only the start made
        // by the search itself.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the keyguard's DismissActivity
        }
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window-manager shadow lists the views that were added. Only one still
        // attached counts, so a window removed earlier is skipped, and null means no lock screen
        // is up.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent from the tree, which fails the test at that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // The click runs at once, but the handler's fades and posted work need 500 ms of looper
        // time before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The user types the query and presses the keyboard's action key. */
    private static void submit(View root, String query) {
        TextView field = root.findViewById(R.id.solo_scene_search_edit);
        field.setText(query);
        // IME_ACTION_DONE reaches the field's editor-action listener the way the keyboard key
        // would. idle() then runs only the tasks already due, not delayed ones.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the browser was opened on; null when it was not opened. */
    private Intent browser() {
        // getNextStartedActivity removes the intent it returns, so each start is seen once. The
        // assertion checks that the start was the browser, not just any activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            assertEquals(DetailBrowserActivity.class.getName(), started.getComponent().getClassName());
        }
        return started;
    }

    private boolean reported(String keyword) throws InterruptedException {
        // Waits for exactly one report of the keyword under sample_app. A duplicate report makes
        // the count 2, and the wait times out.
        return until(() -> StubServer.searchCount("sample_app", keyword) == 1);
    }

    @Test
    public void theLockScreenShowsAHotWordAsItsSearchTitle() throws Exception {
        LockScreen lock = screenOff();
        // The title changes from the app's name only when the hot words arrive, so waiting for any
        // other text waits for the fetch.
        assertTrue(until(() -> !text(lock, R.id.tv_search).equals("Headlines")));
        String title = text(lock, R.id.tv_search);
        assertEquals(title, lock.getSearchTitle());
        boolean fromTheStub = false;
        // The items are read by position with valueAt. The loop ORs every comparison, so the title
        // passes if it equals any item's title, whichever one the screen picked.
        for (int i = 0; i < LockerApplication.hotWordCard.getItems().size(); i++) {
            fromTheStub |= title.equals(LockerApplication.hotWordCard.getItems().valueAt(i).getTitle());
        }
        assertTrue(fromTheStub);
    }

    @Test
    public void theLockScreenSearchOpensTheBrowserOnTheQueryAndReportsIt() throws Exception {
        LockScreen lock = screenOff();
        assertTrue(until(() -> !text(lock, R.id.tv_search).equals("Headlines")));
        String title = text(lock, R.id.tv_search);
        tap(lock, R.id.fl_search);
        // Tapping the search area opens the search overlay with the shown hot word already placed
        // in the edit field.
        assertEquals(title, text(lock, R.id.solo_scene_search_edit));
        // the hot-word card: the stub's card title and its words as chips
        assertTrue(until(() -> lock.findViewById(R.id.hot_word_title_one) != null));
        assertEquals("Trending searches", text(lock, R.id.hot_word_card_title));

        submit(lock, "best pizza");
        Intent page = browser();
        assertEquals(TEMPLATE + "best+pizza", page.getStringExtra("nbt_libs_browser_extra_name_url"));
        // over the lock screen the browser is a window
        assertTrue(page.getBooleanExtra("nbt_libs_browser_extra_name_init_window", false));
        // The report travels apart from the activity start, so it is polled for instead of checked
        // straight away.
        assertTrue(reported("best pizza"));

        // back: the overlay fades out and leaves the lock screen
        tap(lock, R.id.rl_search_back);
        // After back, the search field is gone from the lock view while the title view remains, so
        // only the overlay was removed.
        assertNull(lock.findViewById(R.id.solo_scene_search_edit));
        assertNotNull(lock.findViewById(R.id.tv_search));
    }

    @Test
    public void searchActivityFillsAHotWordAndSearchesInTheBrowser() throws Exception {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and any load begun in onCreate is under way before polling.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The field stays empty until a hot word arrives and is filled in, so non-empty text marks
        // the load's end.
        assertTrue(until(() -> !text(search.getWindow().getDecorView(), R.id.solo_scene_search_edit).isEmpty()));
        View screen = search.getWindow().getDecorView();

        submit(screen, "c++ & java");
        Intent page = browser();
        // URLEncoder turns + into %2B, & into %26 and a space into +, so the query cannot be read
        // as extra URL parameters.
        assertEquals(TEMPLATE + "c%2B%2B+%26+java", page.getStringExtra("nbt_libs_browser_extra_name_url"));
        // from the activity the browser is a normal screen
        assertFalse(page.getBooleanExtra("nbt_libs_browser_extra_name_init_window", false));
        assertTrue(reported("c++ & java"));

        // an empty query: the clear icon empties the field, and a search opens the bare search page
        ((TextView) screen.findViewById(R.id.solo_scene_search_edit)).setText("weather");
        tap(screen, R.id.rl_search_clear);
        assertEquals("", text(screen, R.id.solo_scene_search_edit));
        // Once the field is empty, the search icon is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.solo_search_icon).getVisibility());
        // An empty query is not rejected: the browser still opens, on the prefix with nothing
        // after q=.
        submit(screen, "");
        assertEquals(TEMPLATE, browser().getStringExtra("nbt_libs_browser_extra_name_url"));

        // back finishes the screen
        tap(screen, R.id.rl_search_back);
        // isFinishing turns true as soon as finish() is called, before Robolectric destroys
        // anything.
        assertTrue(search.isFinishing());
    }

    @Test
    @Config(qualifiers = "en-rGB-w360dp-h640dp-xhdpi")
    public void pictureHotWordsAreShownOnlineAndATapSearchesTheWord() throws Exception {
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View screen = search.getWindow().getDecorView();
        // With the en-GB locale the hot words come with pictures, so the test waits for the first
        // image chip to exist.
        assertTrue(until(() -> screen.findViewById(R.id.hot_word_image_one) != null));
        // The word comes from the server, so the expected URL is built by encoding it in UTF-8
        // rather than being written out.
        String word = text(screen, R.id.hot_word_title_one);
        assertNotEquals("", word);

        // Tapping a chip searches its word directly, without going through the edit field.
        tap(screen, R.id.hot_word_layout_one);
        assertEquals(TEMPLATE + URLEncoder.encode(word, "UTF-8"), browser().getStringExtra("nbt_libs_browser_extra_name_url"));
        assertTrue(reported(word));
    }

    @Test
    @Config(qualifiers = "ja-rJP-w360dp-h640dp-xhdpi")
    public void withoutHotWordsOrServerTheTitleStaysAndATypedQueryStillSearches() throws Exception {
        // the stub has no hot words for Japan: the lock screen keeps the app's name
        LockScreen lock = screenOff();
        // A one-element array lets the lambda store the code it receives; 0 means no answer yet.
        final int[] answer = {0};
        HotWordManager.getInstance().setResultListener(code -> answer[0] = code);
        // A second load is started with a listener, because the lock screen's own request gives
        // the test no callback.
        HotWordManager.getInstance().load(app);
        // (the lock screen's own request, sent before, has had its answer by then)
        assertTrue(until(() -> answer[0] != 0));
        // The Japanese campaign yields 403, and after it the card stays null and the title keeps
        // the app's name.
        assertEquals(403, answer[0]);
        assertEquals("Headlines", text(lock, R.id.tv_search));
        assertNull(LockerApplication.hotWordCard);

        // the server is down: the card says so, the search icon does nothing, a typed query still searches
        server.stop();
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View screen = search.getWindow().getDecorView();
        answer[0] = 0;
        HotWordManager.getInstance().setResultListener(code -> answer[0] = code);
        HotWordManager.getInstance().load(app);
        assertTrue(until(() -> answer[0] != 0));
        // With the server stopped, the listener is handed 404.
        assertEquals(404, answer[0]);
        assertEquals("", text(screen, R.id.solo_scene_search_edit));
        // The card title is hidden and no chips are built, because no words arrived.
        assertEquals(View.GONE, screen.findViewById(R.id.hot_word_card_title).getVisibility());
        assertNull(screen.findViewById(R.id.hot_word_title_one));
        // With the field empty this button shows the search icon. browser() returning null proves
        // that two taps on it opened nothing.
        tap(screen, R.id.rl_search_clear);
        tap(screen, R.id.rl_search_clear);
        assertNull(browser());
        submit(screen, "train times");
        // Even with the server down, a typed query opens the browser on the same prefix.
        assertEquals(TEMPLATE + "train+times", browser().getStringExtra("nbt_libs_browser_extra_name_url"));
    }
}
