/*
 * Tests ApplockScreenActivity on its own: lockChat installs a package, saves the number unlock
 * style with PIN 1234, and starts the lock screen for that package. The tests check which password
 * view fills the screen, that a wrong PIN keeps it open while the right one finishes it and tells
 * ApplockService which package was verified, and that back leads home. PrefDao is cleared before
 * each test, so a style saved in one test is not read by the next.
 */
package com.norvaria.headlines.activity.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.utils.ConfigStore;
import com.norvaria.headlines.ztui.lockscreen.LockNumberCellLayout;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApplockScreenActivityTest {

    /** PrefDao is process-wide: each test's phone gets a new one. */
    @Before
    public void newPrefs() throws Exception {
        // Clearing the static instance makes PrefDao.getInstance build a new one on this test's
        // application.
        Field instance = PrefDao.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private ApplockScreenActivity lockChat() {
        PackageInfo locked = new PackageInfo();
        locked.packageName = "com.example.chat";
        locked.applicationInfo = new android.content.pm.ApplicationInfo();
        locked.applicationInfo.packageName = locked.packageName;
        // The package named in the extra is installed so the package manager knows it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(locked);
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).putInt("UNLOCK_STYLE", 4);
        new ConfigStore(RuntimeEnvironment.getApplication()).saveName("1234", 0);
        Intent intent = new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.chat");
        return Robolectric.buildActivity(ApplockScreenActivity.class, intent).setup().get();
    }

    @Test
    public void aLockedAppIsCoveredByThePasswordOfTheUnlockStyle() {
        ApplockScreenActivity screen = lockChat();
        ViewGroup password = (ViewGroup) screen.findViewById(R.id.fl_applock_password);
        // Exactly one child is expected: the number-pad view that UNLOCK_STYLE 4 selects.
        assertEquals(1, password.getChildCount());
        assertTrue(password.getChildAt(0) instanceof LockNumberCellLayout);
    }

    @Test
    public void aWrongPinKeepsTheLockAndTheRightOneLetsTheAppThrough() {
        ApplockScreenActivity screen = lockChat();
        // press comes from AppLockTest, so the same keypad geometry is used here.
        AppLockTest.press(screen.findViewById(R.id.digit_locker), "1111");
        assertFalse(screen.isFinishing());
        AppLockTest.press(screen.findViewById(R.id.digit_locker), "1234");
        assertTrue(screen.isFinishing());
        // The last started service is the one checked, so earlier service starts by the screen do
        // not affect the result.
        java.util.List<Intent> started = shadowOf(screen).getAllStartedServices();
        Intent verified = started.get(started.size() - 1);
        assertEquals(ApplockService.class.getName(), verified.getComponent().getClassName());
        assertEquals("com.example.chat", verified.getStringExtra("APPLOCK_VERIFY_PACKAGE"));
    }

    @Test
    public void backGoesHomeNotIntoTheLockedApp() {
        ApplockScreenActivity screen = lockChat();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back finishes the screen and starts a home intent, not the covered app.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
