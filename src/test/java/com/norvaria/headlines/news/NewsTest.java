/*
 * Robolectric tests that drive the app's news screens, category sync, settings, lock-screen news,
 * news alarm and in-app browser against a fresh StubServer per test. newPhone points the
 * "headlines.server" property at that server and nulls the static instance fields of the app's
 * singletons, so each test starts from an empty process state; stopServer undoes both. Tests open
 * activities or services through Robolectric, then use waitFor and frames to let the paused main
 * looper run and draw the window, so network answers arrive and animations advance. Results are
 * read back from adapters (titles, currentList, tabs), the categories content provider (rows),
 * AppPrefs and the shadows of alarms, notifications, windows and started intents.
 */
package com.norvaria.headlines.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import com.android.volley.RequestQueue;
import com.norvaria.headlines.LockerApplication;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.NewsActivity;
import com.norvaria.headlines.activity.SearchActivity;
import com.norvaria.headlines.activity.WebLoadActivity;
import com.norvaria.headlines.activity.news.Country;
import com.norvaria.headlines.activity.news.NewsCategoryActivity;
import com.norvaria.headlines.activity.news.NewsSettingActivity;
import com.norvaria.headlines.activity.news.NewsSourceActivity;
import com.norvaria.headlines.database.LockerDbHelper;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.lockscreen.hotword.HotWordManager;
import com.norvaria.headlines.news.db.NewsCategoryContract;
import com.norvaria.headlines.prefs.AppPrefs;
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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The news screens against the stub server: categories, pages, refresh, more and the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTest {
    /**
     * Started anew in newPhone and stopped in stopServer; tests build expected article URLs from
     * its url().
     */
    private StubServer server;
    /**
     * The one Robolectric application shared by every helper and test in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test's phone has its own server and none of the process-wide singletons of another. */
    @Before
    public void newPhone() throws Exception {
        // The server must be up before the property is set, because its url() is what the property
        // carries.
        server = StubServer.start();
        // The tests expect the app to take its server address from this property:
        // aServerDownShows... repoints it at a closed port to make requests fail.
        System.setProperty("headlines.server", server.url());
        // Each listed class must declare a static field named instance; getDeclaredField throws
        // NoSuchFieldException otherwise and the whole test fails in setup.
        for (Class<?> cls : new Class<?>[] {RequestQueueHolder.class, HotWordManager.class, LockScreenManager.class,
                ScreenStateHelper.class, PhoneStateHelper.class, BatteryHelper.class, PackageMonitor.class,
                AdModeHandler.class, NotificationOverlay.class, PrefDao.class, LockerDbHelper.class}) {
            Field instance = cls.getDeclaredField("instance");
            // set(null, null) only works because the field is static; setAccessible lets the write
            // through whatever access modifier the field has.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A static field outside the instance pattern, cleared by hand for the same reason.
        LockerApplication.hotWordCard = null;
        // A process-wide switch: with it on, view animations advance only as frames() draws the
        // window, so it is turned off again in stopServer.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void stopServer() {
        // Undone first, then the server stops, then the property is cleared so no later test reads
        // a dead address.
        ShadowView.setUseRealViewAnimations(false);
        server.stop();
        System.clearProperty("headlines.server");
    }

    /** Lets the phone run until done holds (the server answers), for at most 10 s, then draws a few frames. */
    static void waitFor(View root, BooleanSupplier done) throws Exception {
        // Up to 500 rounds of idle plus a 20 ms real sleep, so about 10 s at least; the sleep
        // gives the app's background threads real time, which idling the main looper alone does
        // not.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After the condition holds, 200 ms of drawn frames let layouts and animations settle; the
        // final assert re-checks the condition and fails the test if the loop ran out.
        frames(root, 200);
        assertTrue(done.getAsBoolean());
    }

    /** Time passes in frames of 16 ms and the window is drawn each frame, as a screen does. */
    static void frames(View root, long millis) throws Exception {
        // 2048 x 1400 covers the whole window of the configured w360dp-h640dp-xhdpi screen (720 x
        // 1280 px at density 2), so no view is left undrawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(2048, 1400, Bitmap.Config.ARGB_8888));
        // mAttachInfo is a hidden View field, null while the view is not attached to a window;
        // then the frame only advances time and draws nothing.
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        // Steps of 16 ms until t reaches millis: for millis 200, t runs 0, 16, ... 192, which is
        // 13 frames or 208 ms of looper time.
        for (long t = 0; t < millis; t += 16) {
            // Advances the paused main looper's clock by one frame, running every task due within
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Object attachInfo = info.get(root);
            if (attachInfo != null) {
                Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                // Views compute their animations against the attach info's drawing time, so it is
                // set to the frame's uptime before each draw.
                time.setLong(attachInfo, SystemClock.uptimeMillis());
                root.draw(canvas);
            }
        }
    }

    /** The titles of the list's rows as the adapter holds them. */
    static List<String> titles(RecyclerView list) {
        // Binds a new holder per position instead of reading the on-screen rows, so positions
        // scrolled out of view are counted too.
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The holder is built for that position's view type, so rows of other types (a footer,
            // for example) bind through their own layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.tv_news_item_news_title);
            // A row whose layout has no title view gives null; the endless-scroll test strips
            // these before its duplicate check.
            titles.add(title != null ? title.getText().toString() : null);
        }
        return titles;
    }

    /** A finger goes down on the view, moves down by dy and lifts. */
    static void pull(View view, float dy) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts at the horizontal centre and a third of the way down, in window
        // coordinates, so it lands inside the list.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 3f;
        View root = view.getRootView();
        // All events share this down time, which makes them one gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, one frame apart, each covering a tenth of dy: for dy 600 the finger is at
        // +60, +120, ... +600 px.
        for (int i = 1; i <= 10; i++) {
            frames(root, 16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The lift happens at the full distance, where the last move ended.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The list of the page a news pager (content_view under root) shows. */
    static RecyclerView currentList(View root) {
        ViewPager pager = root.findViewById(R.id.content_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager lays its pages side by side, so the page whose left edge equals the
            // pager's scroll offset is the one on screen; mid-scroll no page matches and the
            // helper throws.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.vertical_content);
            }
        }
        throw new AssertionError("no current page");
    }

    /** The tab titles of the news screen. */
    static List<String> tabs(Activity news) {
        // Names come from the TabLayout's tabs in order, so the assertions check both the set and
        // the order of tabs.
        TabLayout tabs = news.findViewById(R.id.sliding_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    /** Runs the category sync as its service would, for the given country (null: the app start's). */
    private void sync(String country) throws Exception {
        // The service is created through Robolectric and onHandleIntent is called directly on the
        // test thread, not on an IntentService worker.
        SyncNewsCategoryIntentService service = Robolectric.buildService(SyncNewsCategoryIntentService.class).create().get();
        Intent intent = new Intent(app, SyncNewsCategoryIntentService.class);
        // Without the extra the service chooses the country itself; theAppStartSync... expects
        // that choice to be stored as "us".
        if (country != null) {
            intent.putExtra("country_code", country);
        }
        // The stored work may finish after onHandleIntent returns, so the row count before the
        // call is the signal that something changed.
        int before = rows(null).size();
        service.onHandleIntent(intent);
        // Waits up to 250 rounds of 20 ms (about 5 s) for the total row count to change; when
        // nothing is stored, as with the server down, it simply returns after the full wait.
        for (int i = 0; i < 250 && rows(null).size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The stored categories of the country (null: all), by their order: "code status". */
    private List<String> rows(String country) {
        // Each entry is "name status", as in "tech 1", and the list is sorted by category_order so
        // the assertions also check the order.
        List<String> rows = new ArrayList<>();
        // With a null country both the selection and its arguments are null, which queries every
        // stored category.
        try (Cursor c = app.getContentResolver().query(NewsCategoryContract.Categories.CONTENT_URI, null,
                country == null ? null : "category_country_code = ?", country == null ? null : new String[] {country},
                "category_order asc")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("category_name")) + " " + c.getInt(c.getColumnIndex("category_status")));
            }
        }
        return rows;
    }

    /**
     * setup() runs the activity through create, start, post-create, resume and visible, so its
     * views are laid out when tests look at them.
     */
    private Activity open(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /**
     * A first page of at least 10 articles, then a second page appended by scrolling, then newer
     * articles by pulling, then a tap that opens the article in the library browser.
     */
    @Test
    public void theNewsScreenPagesRefreshesAndOpensAnArticle() throws Exception {
        Activity news = open(NewsActivity.class);
        View root = news.getWindow().getDecorView();
        RecyclerView list = currentList(root);
        waitFor(root, () -> list.getAdapter().getItemCount() >= 10);
        List<String> first = titles(list);
        assertEquals("Summer film festival announces its line-up", first.get(0));

        // endless scroll: the next page follows the last article, with no article twice
        list.scrollBy(0, 3000);
        waitFor(root, () -> list.getAdapter().getItemCount() > first.size());
        List<String> more = titles(list);
        // The second page is appended: the first page's titles stay in place as a prefix.
        assertEquals(first, more.subList(0, first.size()));
        List<String> articles = new ArrayList<>(more);
        // Null titles are rows without a title view; removing them lets the set size equal the
        // list size only if no article repeats.
        articles.removeIf(java.util.Objects::isNull);
        assertEquals(articles.size(), new java.util.HashSet<>(articles).size());

        // pull to refresh: the articles published since come on top
        list.scrollToPosition(0);
        frames(root, 300);
        StubServer.passNewsTime(60);
        pull(list, 600);
        frames(root, 400);
        waitFor(root, () -> "City beat the leaders in a late comeback".equals(titles(list).get(0)));
        // The old first article is now at index 3, so three newer articles were put above it.
        assertEquals("Summer film festival announces its line-up", titles(list).get(3));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(DetailBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The first article's link is the server's URL with id=0, passed to the browser in this
        // extra.
        assertEquals(server.url() + "/news/article?id=0", browser.getStringExtra("nbt_libs_browser_extra_name_url"));
    }

    @Test
    public void theToolbarsSearchActionOpensSearch() throws Exception {
        // The search action must be both shown and laid out with a width before its click counts
        // as a user tap.
        Activity news = open(NewsActivity.class);
        View search = news.findViewById(R.id.menu_search);
        assertTrue(search.isShown() && search.getWidth() > 0);
        search.performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Syncing without a country stores "us" and five categories, and the news screen then shows
     * two fixed tabs plus one per stored category: 2 + 5 = 7.
     */
    @Test
    public void theAppStartSyncStoresTheCountryAndItsCategoriesBecomeTabs() throws Exception {
        sync(null);
        assertEquals("us", new AppPrefs(app).getString("NEWS_CURRENT_COUNTRY_CODE", ""));
        assertEquals(Arrays.asList("sports 1", "tech 1", "entertainment 1", "finance 1", "health 1"), rows("us"));
        // Tab labels need not equal stored names: "finance" is shown as "Economy" and "tech" as
        // "Technology".
        assertEquals(Arrays.asList("Latest", "Popular", "Sports", "Technology", "Entertainment", "Economy", "health"),
                tabs(open(NewsActivity.class)));
    }

    /**
     * Pre-existing rows keep their place and order; the sync adds only the three categories not
     * yet stored, after them.
     */
    @Test
    public void aSyncAddsOnlyNewCategoriesAfterTheStoredOnesUnderTheAskedCountry() throws Exception {
        // an earlier sync stored two, then the user put tech first (orders count "new" and "hot")
        for (String[] row : new String[][] {{"tech", "2"}, {"sports", "3"}}) {
            // Orders 2 and 3 are used, and the stored result lists tech before sports, matching
            // these orders rather than the server's.
            ContentValues values = new ContentValues();
            values.put("category_name", row[0]);
            values.put("category_country_code", "us");
            values.put("category_status", 1);
            values.put("category_order", Integer.parseInt(row[1]));
            app.getContentResolver().insert(NewsCategoryContract.Categories.CONTENT_URI, values);
        }
        sync("us");
        assertEquals(Arrays.asList("tech 1", "sports 1", "entertainment 1", "finance 1", "health 1"), rows("us"));

        // a country the server does not know gets its fallback list, kept under the asked code
        new AppPrefs(app).putString("NEWS_CURRENT_COUNTRY_CODE", "fr");
        sync("fr");
        assertEquals(rows("us").size(), rows("fr").size());
        // Seven tabs: the two fixed ones plus the five categories stored for "fr".
        assertEquals(7, tabs(open(NewsActivity.class)).size());
    }

    /**
     * Picks a country through the source screen, checks the sync it starts and the recent list,
     * reorders and switches off categories, then toggles notification and pins the shortcut.
     */
    @Test
    public void newsSettingsPickACountryOrderCategoriesSwitchNotifyAndPinTheShortcut() throws Exception {
        Activity settings = open(NewsSettingActivity.class);
        settings.findViewById(R.id.news_source).performClick();
        // The settings screen starts the source screen for a result; the test builds that screen
        // from the same intent and hands the result back itself.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        Activity source = Robolectric.buildActivity(NewsSourceActivity.class, pick.intent).setup().get();
        ListView countries = source.findViewById(R.id.news_source_countries);
        int germany = 0;
        // There is no bound: if "Deutschland" is missing the loop walks past the end of the list
        // and fails there.
        while (!"Deutschland".equals(((Country) countries.getItemAtPosition(germany)).getName())) {
            germany++;
        }
        shadowOf(countries).performItemClick(germany);
        // Robolectric does not route results between separately built activities, so the source's
        // result code and intent are delivered to settings by hand.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(source).getResultCode(), shadowOf(source).getResultIntent());
        assertEquals("Deutschland", ((TextView) settings.findViewById(R.id.news_source_display_country_name)).getText().toString());
        // Started services are drained until one carries country_code; if none does, started ends
        // null and the next assertion fails on it.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.hasExtra("country_code")) {
        }
        assertEquals("de", started.getStringExtra("country_code"));
        // The started service is not run by Robolectric, so the sync for "de" is run directly.
        sync("de");
        assertEquals(Arrays.asList("Latest", "Popular", "Sports", "Technology", "Economy"), tabs(open(NewsActivity.class)));
        // the pick is the first of the recent ones next time
        ListView again = open(NewsSourceActivity.class).findViewById(R.id.news_source_countries);
        assertEquals("Deutschland", ((Country) again.getItemAtPosition(0)).getName());

        // categories: finance moved before sports, tech switched off
        NewsCategoryActivity order = (NewsCategoryActivity) open(NewsCategoryActivity.class);
        order.drop(4, 2);
        ListView rows = order.findViewById(R.id.drag_list_news);
        // The list has no children until populated, and getChildAt below needs the fifth row's
        // view.
        shadowOf(rows).populateItems();
        rows.getChildAt(4).findViewById(R.id.sbtn_news).performClick();
        order.finish();
        // Only three categories are stored for "de"; the switched-off one stays stored with status
        // 0 rather than being removed.
        assertEquals(Arrays.asList("finance 1", "sports 1", "tech 0"), rows("de"));
        // The switched-off "tech" has no tab, and "Economy" now comes before "Sports".
        assertEquals(Arrays.asList("Latest", "Popular", "Economy", "Sports"), tabs(open(NewsActivity.class)));

        settings.findViewById(R.id.ll_plug_news_update).performClick();
        // The key defaults to true in this read, so false here means the click stored it.
        assertFalse(new AppPrefs(app).getBoolean("NEWS_NOTIFY", true));
        settings.findViewById(R.id.ll_news_shorcut).performClick();
        // The test takes the first pinned shortcut and checks that it opens the news screen.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(NewsActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }

    @Test
    public void aServerDownShowsTheRetryPanelAndAnEmptyPageSaysNoMoreNews() throws Exception {
        String up = server.url();
        // Nothing listens on port 1 of the loopback address, so every request fails to connect.
        System.setProperty("headlines.server", "http://127.0.0.1:1");
        sync("gb");
        // With the server down the sync stores nothing and waits out its full timeout.
        assertEquals(0, rows(null).size());
        Activity news = open(NewsActivity.class);
        View root = news.getWindow().getDecorView();
        // The error panel lives in the page layout two levels above the list, not inside the list.
        View retry = ((View) currentList(root).getParent().getParent()).findViewById(R.id.news_item_error_container);
        waitFor(root, () -> retry.getVisibility() == View.VISIBLE);

        // The real address is restored before the retry, so the retried load succeeds.
        System.setProperty("headlines.server", up);
        retry.performClick();
        waitFor(root, () -> currentList(root).getAdapter().getItemCount() >= 10);

        // gb's "world" has no articles
        new AppPrefs(app).putString("NEWS_CURRENT_COUNTRY_CODE", "gb");
        sync("gb");
        news = open(NewsActivity.class);
        View gbRoot = news.getWindow().getDecorView();
        ((ViewPager) news.findViewById(R.id.content_view)).setCurrentItem(5, false);
        frames(gbRoot, 100);
        TextView tip = (TextView) ((View) currentList(gbRoot).getParent().getParent()).findViewById(R.id.tv_news_more);
        // The footer's text is checked against the app's own string resource, not a literal.
        waitFor(gbRoot, () -> app.getString(R.string.no_more_news).equals(tip.getText().toString()));
        assertEquals(0, currentList(gbRoot).getAdapter().getItemCount());
    }

    /**
     * Starts the lock-screen service with start id 1, sends screen off, lets 500 ms pass, then
     * returns the first attached LockScreen among the window manager's views, or throws.
     */
    private LockScreen screenOff() {
        Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen && view.isAttachedToWindow()) {
                return (LockScreen) view;
            }
        }
        throw new AssertionError("no lock screen");
    }

    /**
     * The lock screen's news page opens on its second tab, loads its list, opens an article in
     * window mode and goes back to the main page.
     */
    @Test
    public void theLockScreensNewsPageStartsOnHotAndBackReturnsToTheMainPage() throws Exception {
        LockScreen lock = screenOff();
        ViewPager workspace = lock.findViewById(R.id.pager_locker);
        // The third page of the lock screen's workspace pager is the news page; 600 ms of frames
        // let the page change finish.
        workspace.setCurrentItem(2);
        frames(lock, 600);
        View news = lock.findViewById(R.id.rl_news);
        // Item 1 of the news pager is the tab the page starts on.
        assertEquals(1, ((ViewPager) news.findViewById(R.id.content_view)).getCurrentItem());
        RecyclerView hot = currentList(news);
        waitFor(lock, () -> hot.getAdapter().getItemCount() >= 10);
        assertEquals("Satellite internet reaches remote islands", titles(hot).get(0));

        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The lock screen is a window, not an activity, so the start is recorded on the
        // application's shadow.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailBrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser is asked to open in window mode, the mode the browser test checks later.
        assertTrue(browser.getBooleanExtra("nbt_libs_browser_extra_name_init_window", false));

        news.findViewById(R.id.news_lock_screen_back).performClick();
        frames(lock, 600);
        // Back returns the workspace to page 1, its main page.
        assertEquals(1, workspace.getCurrentItem());
    }

    /**
     * The news alarm first posts the newest article as notification 5; later the same alarm puts a
     * newer article on the lock screen; with NEWS_NOTIFY off nothing is posted.
     */
    @Test
    public void theNewsAlarmPutsTheLatestArticleOnTheLockScreenOrInANotification() throws Exception {
        // Creating the service is enough to schedule its alarms; no start command is sent.
        Robolectric.buildService(LockScreenService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm newsAlarm = null;
        // Scans every scheduled alarm and keeps the last whose PendingIntent carries the news
        // action; if none does, newsAlarm stays null and fireAlarm fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                newsAlarm = alarm;
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        alarms.fireAlarm(newsAlarm);
        // An unattached view: waitFor's frames then only advance time and draw nothing.
        View none = new View(app);
        waitFor(none, () -> notifications.getNotification(5) != null);
        assertEquals("Summer film festival announces its line-up",
                notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notifications.getNotification(5).contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());

        // later, with the held articles out, the newest of them is put on the lock screen
        StubServer.passNewsTime(60);
        LockScreen lock = screenOff();
        // Sent directly rather than fired through the alarm manager, since the alarm was already
        // fired once above.
        newsAlarm.operation.send();
        waitFor(lock, () -> shown(lock, "City beat the leaders in a late comeback"));

        new AppPrefs(app).putBoolean("NEWS_NOTIFY", false);
        manager.cancelAll();
        app.sendBroadcast(new Intent("com.norvaria.headlines.action.ACTION_NEWS_MESSAGE"));
        // A real sleep gives background work the time to post a notification before the check.
        Thread.sleep(500);
        frames(lock, 200);
        assertNull(notifications.getNotification(5));
    }

    /** The first view under root (itself included) that the test accepts, or null. */
    static View find(View root, java.util.function.Predicate<View> test) {
        // Depth-first, parent before children, so the first match in layout order wins.
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shown(View root, String text) {
        // Matches only on the exact full text of a TextView.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    private static String loadedUrl(View root) {
        // Null when no WebView is under root; otherwise the last URL the WebView shadow recorded
        // as loaded.
        View web = find(root, v -> v instanceof WebView);
        return web == null ? null : shadowOf((WebView) web).getLastLoadedUrl();
    }

    /**
     * The browser activity loads the URL in its own window, in a separate floating window when
     * overlays are allowed, and in a lock-screen overlay that Back removes; WebLoadActivity hides
     * its WebView after a failed load.
     */
    @Test
    public void theBrowserShowsThePageAsAScreenAWindowOrTheLockScreenOverlay() throws Exception {
        String url = server.url() + "/news/article?id=5";
        Intent page = new Intent(app, DetailBrowserActivity.class).putExtra("nbt_libs_browser_extra_name_url", url);
        assertEquals(url, loadedUrl(Robolectric.buildActivity(DetailBrowserActivity.class, page).setup().get()
                .getWindow().getDecorView()));

        // window mode (from the lock screen): the page in a window of its own above the activity's
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        page.putExtra("nbt_libs_browser_extra_name_init_window", true);
        // without the right to draw over other apps the page is the screen's own
        assertEquals(url, loadedUrl(Robolectric.buildActivity(DetailBrowserActivity.class, page).setup().get()
                .getWindow().getDecorView()));
        ShadowSettings.setCanDrawOverlays(true);
        Activity window = Robolectric.buildActivity(DetailBrowserActivity.class, page).setup().get();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The floating window is the view added just before the activity's decor view in the
        // window manager's list.
        View floating = windows.get(windows.indexOf(window.getWindow().getDecorView()) - 1);
        assertEquals(url, loadedUrl(floating));

        // below API 21 the lock screen shows the page in its own overlay; Back closes it
        LockScreenManager.getInstance(app).showNewsBrowser(url, "Sports");
        // 100 ms lets the overlay be added before it is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The overlay is the last view added to the window manager.
        View overlay = windows.get(windows.size() - 1);
        assertEquals(url, loadedUrl(overlay));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));

        Intent privacy = new Intent(app, WebLoadActivity.class).putExtra("URL_EXTRA", url);
        WebView web = Robolectric.buildActivity(WebLoadActivity.class, privacy).setup().get().findViewById(R.id.webview);
        assertEquals(url, loadedUrl(web));
        // the network drops: the load fails, then ends, and the error stays in place of the page
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, web.getVisibility());
    }

    /**
     * Holds the next-page request by stopping the request queue, pulls to refresh meanwhile, then
     * lets the held request fail.
     */
    @Test
    public void aPullWhileMoreLoadsEndsItsSpinnerAndAFailedMoreHidesItsProgress() throws Exception {
        Activity news = open(NewsActivity.class);
        View root = news.getWindow().getDecorView();
        RecyclerView list = currentList(root);
        waitFor(root, () -> list.getAdapter().getItemCount() >= 10);
        View page = (View) list.getParent().getParent();
        // the next page's request waits for the network, and the user pulls meanwhile
        RequestQueue network = RequestQueueHolder.getInstance().getRequestQueue();
        // A stopped Volley queue keeps new requests queued instead of sending them.
        network.stop();
        list.scrollBy(0, 3000);
        list.scrollToPosition(0);
        frames(root, 300);
        pull(list, 600);
        frames(root, 400);
        // The refresh spinner must have stopped even though the next page's request is still held.
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh)).isRefreshing());
        // then the request fails: the footer's progress goes
        System.setProperty("headlines.server", "http://127.0.0.1:1");
        network.start();
        // Once the queue starts again the held request fails, and the footer's progress must end
        // GONE.
        waitFor(root, () -> page.findViewById(R.id.news_content_progress).getVisibility() == View.GONE);
    }
}
