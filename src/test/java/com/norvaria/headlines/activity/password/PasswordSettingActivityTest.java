/*
 * Exercises the password settings screen on top of a stored four-digit PIN that openWithPin seeds.
 * The tests change the digit count, save a backup password through a two-field dialog, and toggle
 * fingerprint with no password style. Results of started activities are fed back by hand with
 * receiveResult. Prefs are then read through BasePrefs and ConfigStore to see what was persisted.
 */
package com.norvaria.headlines.activity.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.utils.ConfigStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores PIN 1234 with unlock style 4 and password style 1 before the activity is created, so
     * the activity finds a configured lock when it starts.
     */
    private PasswordSettingActivity openWithPin() {
        new ConfigStore(app).saveName("1234", 0);
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(app).putInt("UNLOCK_PASSWORD_STYLE", 1);
        return Robolectric.setupActivity(PasswordSettingActivity.class);
    }

    @Test
    public void aNewDigitCountAsksForANewPinAndTheOldCountComesBackWhenItIsLeft() {
        PasswordSettingActivity settings = openWithPin();
        settings.findViewById(R.id.rl_setting_digit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the digit choices is expected to store 6 at once and to start
        // LockNumberActivity for a new PIN. The view argument can be null for this call.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(6, new BasePrefs(app).getInt("UNLOCK_PASSWORD_DIGIT", 4));
        Intent setup = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LockNumberActivity.class.getName(), setup.getComponent().getClassName());
        // Cancelling that PIN entry must put the count back to its earlier value of 4.
        shadowOf(settings).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertEquals(4, new BasePrefs(app).getInt("UNLOCK_PASSWORD_DIGIT", 4));
    }

    @Test
    public void theBackupPasswordIsSavedOnlyWhenTypedTwiceAlike() {
        PasswordSettingActivity settings = openWithPin();
        settings.findViewById(R.id.rl_setting_backup).performClick();
        // Idling runs whatever the click queued before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backup_password_entry)).setText("spare");
        ((EditText) dialog.findViewById(R.id.backup_password_confirm)).setText("spear");
        // When the two fields differ, the positive button keeps the dialog open and the password
        // does not verify.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(new ConfigStore(app).verifyPassword("spare"));
        ((EditText) dialog.findViewById(R.id.backup_password_confirm)).setText("spare");
        // Once both fields match, the same press closes the dialog and the password verifies.
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new ConfigStore(app).verifyPassword("spare"));
    }

    @Test
    public void fingerprintNeedsAPasswordStyle() {
        // Unlock style 0 is stored before the activity is created. The test expects fingerprint to
        // be refused in that state, leaving both the switch and the PASSWORD_FINGERPRINT pref
        // false.
        PrefDao.getInstance(app).putInt("UNLOCK_STYLE", 0);
        PasswordSettingActivity settings = Robolectric.setupActivity(PasswordSettingActivity.class);
        settings.findViewById(R.id.rl_setting_fingerprint).performClick();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.sbtn_fingerprint)).isChecked());
        assertFalse(new BasePrefs(app).getBoolean("PASSWORD_FINGERPRINT", false));
    }
}
