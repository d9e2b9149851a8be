/*
 * Drives the VIP settings and purchase screens under Robolectric and checks what they leave
 * behind. The first test clicks switch rows on the settings screen. It then reads the results back
 * both through VipPrefs and through a second, freshly built settings activity, which proves the
 * values are stored and restored and not only shown. The second test starts the purchase screen
 * with a price extra and checks the result that each of its two buttons sets before finishing.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.VipPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VipTest {

    @Test
    public void theSwitchesAreSavedAndTheRightScreenRowsFollowIt() {
        VIPSettingActivity vip = Robolectric.buildActivity(VIPSettingActivity.class).setup().get();
        // the right screen is on: its weather and news rows are hidden (as written)
        assertEquals(View.GONE, vip.findViewById(R.id.rl_vip_setting_weather).getVisibility());
        // Clicking the right-screen row turns that screen off, which brings its news and weather
        // rows back; the news row has to be visible before it can be clicked next.
        vip.findViewById(R.id.vip_setting_right_screen_layout).performClick();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.rl_vip_setting_news).getVisibility());
        vip.findViewById(R.id.rl_vip_setting_news).performClick();
        vip.findViewById(R.id.vip_setting_ad_layout).performClick();
        vip.findViewById(R.id.vip_setting_search_button).performClick();

        // A new VipPrefs over the same application reads what the clicks saved: the right screen,
        // its news, ads and search are off, while weather, never clicked, stays on.
        VipPrefs prefs = new VipPrefs(RuntimeEnvironment.getApplication());
        assertFalse(prefs.isRightScreenOn());
        assertFalse(prefs.isRightScreenNewsOn());
        assertTrue(prefs.isRightScreenWeatherOn());
        assertFalse(prefs.isAdSwitchOn());
        assertFalse(prefs.isScreenSearchOn());
        // The second activity is built from the stored values alone, so its ad switch, weather
        // switch and weather row show the saved state, with the row visible because the right
        // screen is now off.
        VIPSettingActivity again = Robolectric.buildActivity(VIPSettingActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.vip_setting_ad_button)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.sbtn_vip_setting_weather)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_vip_setting_weather).getVisibility());
    }

    @Test
    public void thePriceButtonReturnsOkAndTheCloseButtonCancels() {
        // The same intent is reused for both purchase activities; the button label must equal this
        // extra exactly.
        Intent offer = new Intent(RuntimeEnvironment.getApplication(), VipBuyActivity.class).putExtra("VIP_BUY_PRICE", "$1.99");
        VipBuyActivity buy = Robolectric.buildActivity(VipBuyActivity.class, offer).setup().get();
        Button price = buy.findViewById(R.id.btn_positive);
        assertEquals("$1.99", price.getText().toString());
        price.performClick();
        assertTrue(buy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());

        VipBuyActivity closed = Robolectric.buildActivity(VipBuyActivity.class, offer).setup().get();
        closed.findViewById(R.id.img_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }
}
