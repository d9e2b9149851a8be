/*
 * Application entry point that builds process-wide shared state and starts background work at
 * launch. The constructor publishes the instance before onCreate runs. onCreate then sets up
 * tracking, weather sync, preferences, the request queue and three ad singletons, which are held
 * in static fields for other components. On first install it writes a default wallpaper from the
 * app's assets. It starts the lock screen and app-lock services when the saved flags call for
 * them, and starts a news-category sync when no country code is stored. A dedicated handler thread
 * takes bitmap work off the main thread.
 */
package com.norvaria.headlines;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.talvivia.android.weatherlibrary.sync.AccountSyncHelper;
import com.norvaria.headlines.activity.wallpaper.manager.WallPaper;
import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.lockscreen.hotword.HotWordCard;
import com.norvaria.headlines.lockscreen.cache.ImageCache;
import com.norvaria.headlines.news.SyncNewsCategoryIntentService;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.AppInitializer;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ads.HomeAd;
import com.norvaria.headlines.utils.ads.LuckyDrawAd;
import com.norvaria.headlines.utils.ads.WallpaperFinishedAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LockerApplication extends Application {

    private static LockerApplication instance;
    public static LuckyDrawAd luckyDrawAd;
    public static HomeAd homeAd;
    public static WallpaperFinishedAd wallpaperFinishedAd;
    private PrefDao prefDao;
    public static RequestQueueHolder requestQueueHolder;
    public static HotWordCard hotWordCard;
    public static ImageCache currentWeather;
    /**
     * Started in the static initializer so bitmapHandler is usable as soon as the class is loaded,
     * before any instance exists.
     */
    private static final HandlerThread bitmapThread = new HandlerThread(
            "Bitmap.loader");
    public static final Handler bitmapHandler;
    private ChannelConfigLoader channelConfigLoader;
    static {
        bitmapThread.start();
        bitmapHandler = new Handler(bitmapThread.getLooper());
    }

    public static List<WallPaper> wallPapers = new ArrayList<WallPaper>();
    public static List<WallPaper> recentWallPapers = new ArrayList<WallPaper>();

    public static int startCount;

    public static LockerApplication getInstance() {
        return instance;
    }

    public LockerApplication() {
        // Set in the constructor, which runs before onCreate, so getInstance is non-null for the
        // whole onCreate sequence.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        channelConfigLoader = new ChannelConfigLoader(this);
        /** start appsflier */
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        /**
         * start weather sync
         */
        AccountSyncHelper.setUpSyncAccount(this);


        prefDao = PrefDao.getInstance(getApplicationContext());

        AppInitializer.getInstance().init(this);

        requestQueueHolder = RequestQueueHolder.getInstance();

        luckyDrawAd = LuckyDrawAd.getInstance(getApplicationContext());

        homeAd = HomeAd.getInstance(getApplicationContext());

        wallpaperFinishedAd = WallpaperFinishedAd.getInstance(getApplicationContext());

        /** default picture **/
        BasePrefs basePrefs = new BasePrefs(this);
        // The default of true treats a missing key as a first install.
        if (basePrefs.getBoolean("FIRST_INSTALL", true)) {
            // Runs synchronously on the main thread during startup, decoding and saving the bitmap
            // before the preferences below are written.
            setDefaultWallpaper();
            basePrefs.putString("DEFAULT_WALLPAPER_PREF", "file:///android_asset/wallpaper/default_wallpaper_1.png");
            basePrefs.putBoolean("FIRST_CONFIG", true);
        }
        /** start lockScreen Service */
        AppPrefs prefs = new AppPrefs(this);
        // Services start only when this flag is true; the app-lock service also needs
        // APPLOCK_START.
        if (prefs.getBoolean("SHUT_DOWN", false)) {
            startService(new Intent(this, LockScreenService.class));
            if (prefDao.getBoolean("APPLOCK_START")) {
                startService(new Intent(this, ApplockService.class));
            }
        }

        // An absent or empty country code starts the category sync.
        if (TextUtils.isEmpty(prefs.getString("NEWS_CURRENT_COUNTRY_CODE", ""))) {
            Intent getNewsChannels = new Intent(
                    getApplicationContext(), SyncNewsCategoryIntentService.class);
            startService(getNewsChannels);
        }
    }

    private void setDefaultWallpaper() {
        String defaultWallpaperUrl = "file:///android_asset/wallpaper/default_wallpaper_1.png";

        Bitmap bitmap = null;
        // Any Exception or OutOfMemoryError raised in this block is swallowed, so startup
        // continues without a saved default wallpaper.
        try {

            // strip the "file:///android_asset/" prefix to get the asset path
            InputStream inputStream = getAssets().open(defaultWallpaperUrl.substring(22));
            // substring(22) leaves wallpaper/default_wallpaper_1.png, the path relative to the
            // assets root.
            bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream returns null for data it cannot decode, and then nothing is saved.
            if (bitmap != null){
                LockerUtils.saveBitmapBuffered(LockerUtils.getBackgroundPath(getInstance()), bitmap);
                LockerUtils.applyBlurAndCache(this, bitmap);
            }
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            // Runs after the save and blur steps have used the bitmap, and also after an error,
            // freeing its pixel memory.
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Null until onCreate has run.
     */
    public ChannelConfigLoader getChannelConfigLoader() {
        return channelConfigLoader;
    }
}
