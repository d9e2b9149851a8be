/*
 * Checks what LockerApplication's onCreate does on a fresh install and when preferences ask for
 * services, reading the started services from the Robolectric shadow. The first test looks at the
 * state left by Robolectric's own application startup. The second drains that state, sets prefs
 * and runs onCreate again.
 */
package com.norvaria.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.news.SyncNewsCategoryIntentService;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.service.LockScreenService;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.image.ImageLoader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockerApplicationTest {

    @Test
    public void firstInstallSavesAndBlursTheDefaultWallpaperAndSyncsNews() {
        LockerApplication app = (LockerApplication) RuntimeEnvironment.getApplication();
        // A fresh install leaves a background file on disk, a blurred wallpaper bitmap in the
        // image cache and the first bundled wallpaper saved as the default.
        assertTrue(new File(LockerUtils.getBackgroundPath(app)).isFile());
        assertNotNull(ImageLoader.getInstance(app).getBitmap("KEY_WALLPAPER_BLUR"));
        assertEquals("file:///android_asset/wallpaper/default_wallpaper_1.png",
                new BasePrefs(app).getString("DEFAULT_WALLPAPER_PREF", ""));
        List<String> started = startedServices(app);
        // News categories sync at once, but the lock screen service does not start on a first
        // install.
        assertTrue(started.contains(SyncNewsCategoryIntentService.class.getName()));
        assertTrue(!started.contains(LockScreenService.class.getName()));
    }

    @Test
    public void servicesStartWhenThePrefsAskForThem() {
        LockerApplication app = (LockerApplication) RuntimeEnvironment.getApplication();
        // Draining the services started at application startup leaves only those started by the
        // second onCreate below.
        startedServices(app);
        new AppPrefs(app).putBoolean("SHUT_DOWN", true);
        new AppPrefs(app).putString("NEWS_CURRENT_COUNTRY_CODE", "us");
        PrefDao.getInstance(app).putBoolean("APPLOCK_START", true);
        app.onCreate();
        List<String> started = startedServices(app);
        // Exactly two starts, so with these prefs no other service starts, news sync included.
        assertEquals(2, started.size());
        assertTrue(started.contains(LockScreenService.class.getName()));
        assertTrue(started.contains(ApplockService.class.getName()));
    }

    private static List<String> startedServices(LockerApplication app) {
        List<String> names = new ArrayList<>();
        Intent next;
        // Each getNextStartedService call removes the intent it returns, so the loop empties the
        // queue and later calls see only new starts.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }
}
