/*
 * Checks under Robolectric that a click on the locker widget starts MainActivity. The shadow
 * AppWidgetManager builds a widget from LockerWidgetProvider and widget_locker_view, the test
 * clicks widget_locker in it, and the shadow application records the activity the click started.
 */
package com.norvaria.headlines.ztui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockerWidgetProviderTest {

    @Test
    public void tappingTheWidgetOpensMain() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget runs the provider's update for the new id, so the provider's click handling
        // is in place before the click.
        int id = shadowOf(manager).createWidget(LockerWidgetProvider.class, R.layout.widget_locker_view);
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_locker).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
