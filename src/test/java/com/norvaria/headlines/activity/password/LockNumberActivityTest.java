/*
 * Drives the numeric lock screen under Robolectric by tapping its keypad view at computed
 * coordinates, then reads the result code and the stored unlock settings. press turns a digit
 * string into down and up touch pairs, and it idles the main looper after each key so delayed
 * handling finishes before the next tap. One test sets a PIN with two matching entries after a
 * mismatch. The other seeds a stored PIN and a recovery answer and then walks through the
 * forgot-password dialog.
 */
package com.norvaria.headlines.activity.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.ConfigStore;
import org.robolectric.shadows.ShadowDialog;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.number.LockNumberActivity;
import com.norvaria.headlines.prefs.UnlockSettings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockNumberActivityTest {

    private static void press(View pad, String pin) {
        // Keys are taken as square cells one third of the pad's width, so rows are spaced by that
        // same width. If the pad had no width yet, every tap would land at the origin.
        float key = pad.getWidth() / 3f;
        for (char c : pin.toCharArray()) {
            int digit = c - '0';
            // Digits 1 to 9 fill a 3 x 3 grid row by row, and 0 sits alone in the middle of a
            // fourth row. For 5, (5-1)%3=1 and (5-1)/3=1, so the tap lands 1.5 keys across and 1.5
            // keys down. 0 lands 1.5 keys across and 3.5 keys down.
            float x = key * (digit == 0 ? 1 : (digit - 1) % 3) + key / 2;
            float y = key * (digit == 0 ? 3 : (digit - 1) / 3) + key / 2;
            long down = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            // Letting 400 ms of looper time pass after each key lets any posted or delayed
            // reaction to it finish first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    @Test
    public void aPinEnteredTwiceIsSetAndAMismatchStartsOver() {
        Intent intent = new Intent().putExtra("UNLOCK_STYLE", 4);
        LockNumberActivity setup = Robolectric.buildActivity(LockNumberActivity.class, intent).setup().get();
        View pad = setup.findViewById(R.id.digit_locker);
        // The second entry differs from the first, so the activity must stay open. Each four-digit
        // entry is expected to complete without any confirm key.
        press(pad, "1234");
        press(pad, "4321");
        assertFalse(setup.isFinishing());
        // After the mismatch, a fresh pair of equal entries must be accepted, which shows the flow
        // started over rather than keeping 1234 as a pending first entry.
        press(pad, "5678");
        press(pad, "5678");
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The saved PIN is read back from nameText, together with password style 1 and the unlock
        // style passed in the intent.
        UnlockSettings settings = UnlockSettings.getInstance(setup);
        assertEquals("5678", settings.nameText);
        assertEquals(1, settings.unlockPasswordStyle);
        assertEquals(4, settings.unlockStyle);
    }

    @Test
    public void aForgottenOldPinGivesWayToTheRightAnswerOnly() {
        // Seeds an existing PIN, the recovery answer and both stored styles before the activity is
        // built, so it opens on a lock that is already configured.
        new ConfigStore(RuntimeEnvironment.getApplication()).saveName("1234", 0);
        new AppPrefs(RuntimeEnvironment.getApplication()).setUnlockQuestion("Rex");
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).putInt("UNLOCK_STYLE", 4);
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).putInt("UNLOCK_PASSWORD_STYLE", 1);
        // verify_password opens the activity to check the stored PIN rather than to set a new one.
        Intent intent = new Intent().putExtra("UNLOCK_STYLE", 4).putExtra("verify_password", true);
        LockNumberActivity verify = Robolectric.buildActivity(LockNumberActivity.class, intent).setup().get();
        verify.findViewById(R.id.tv_forgot_password).performClick();
        // Idling runs anything the click queued before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText answer = (EditText) dialog.findViewById(R.id.dialog_et_answer);
        answer.setText("Max");
        // button1 is the dialog's positive button. A wrong answer must leave the dialog up and
        // start no activity.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        answer.setText("Rex");
        // With the right answer the checking screen closes, and a new LockNumberActivity starts
        // with PASSWORD_SET_TITLE set.
        dialog.findViewById(android.R.id.button1).performClick();
        assertTrue(verify.isFinishing());
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockNumberActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("PASSWORD_SET_TITLE", false));
    }
}
