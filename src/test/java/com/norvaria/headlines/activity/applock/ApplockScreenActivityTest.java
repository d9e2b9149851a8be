package com.norvaria.headlines.activity.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import com.norvaria.headlines.R;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.ztui.lockscreen.LockNumberCellLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplockScreenActivityTest {

    @Test
    public void aLockedAppIsCoveredByThePasswordOfTheUnlockStyle() {
        PackageInfo locked = new PackageInfo();
        locked.packageName = "com.example.chat";
        locked.applicationInfo = new android.content.pm.ApplicationInfo();
        locked.applicationInfo.packageName = locked.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(locked);
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).putInt("UNLOCK_STYLE", 4);
        Intent intent = new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.chat");
        ApplockScreenActivity screen = Robolectric.buildActivity(ApplockScreenActivity.class, intent).setup().get();
        ViewGroup password = (ViewGroup) screen.findViewById(R.id.fl_applock_password);
        assertEquals(1, password.getChildCount());
        assertTrue(password.getChildAt(0) instanceof LockNumberCellLayout);
    }
}
