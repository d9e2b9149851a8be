/*
 * Checks the pattern setup screen by feeding synthetic touch strokes to its grid view. draw
 * presses at the first cell, moves through the rest and lifts at the last, idling the main looper
 * so the view's delayed handling runs. The test draws a two-dot pattern twice and expects it to be
 * refused. It then draws a four-dot pattern twice and reads the saved points back from
 * UnlockSettings.
 */
package com.norvaria.headlines.activity.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.password.pattern.LockPatternSetupActivity;
import com.norvaria.headlines.prefs.UnlockSettings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockPatternSetupActivityTest {

    /** Draws through the cells (row, column pairs) of the 3 x 3 grid. */
    private static void draw(View grid, int... cells) {
        // Cells are taken as square at one third of the grid's width, so rows use the same
        // spacing. The column comes from the odd index and the row from the even one, so the pair
        // (2, 1) lands at x = 1.5 cells and y = 2.5 cells.
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            float x = cell * cells[i + 1] + cell / 2;
            float y = cell * cells[i] + cell / 2;
            // Every event shares the first event's down time, which makes the events one
            // continuous gesture. The 48 ms idle between points gives the view real elapsed time
            // for each step.
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));
        }
        // The lift repeats the coordinates of the last pair.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                cell * cells[cells.length - 1] + cell / 2, cell * cells[cells.length - 2] + cell / 2, 0));
        // 600 ms lets any delayed clear or check after the stroke run before the next draw starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aPatternOfFourDotsDrawnTwiceIsSetAndAShorterOneIsRefused() {
        Intent intent = new Intent().putExtra("UNLOCK_STYLE", 1);
        LockPatternSetupActivity setup = Robolectric.buildActivity(LockPatternSetupActivity.class, intent).setup().get();
        View grid = setup.findViewById(R.id.pattern_locker);
        // A two-dot pattern drawn twice alike must still leave the screen open.
        draw(grid, 0, 0, 0, 1);
        draw(grid, 0, 0, 0, 1);
        assertFalse(setup.isFinishing());
        draw(grid, 0, 0, 1, 1, 2, 2, 2, 1);
        draw(grid, 0, 0, 1, 1, 2, 2, 2, 1);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        UnlockSettings settings = UnlockSettings.getInstance(setup);
        // The saved points keep their drawing order, so the fourth one is row 2, column 1.
        assertEquals(2, settings.unlockPasswordStyle);
        assertEquals(4, settings.items.size());
        assertEquals(2, settings.items.get(3).row);
        assertEquals(1, settings.items.get(3).column);
    }
}
