/*
 * Checks that PrefDao reads built-in defaults for unset keys and that stored values override them,
 * with the last write winning. It also checks that ChannelConfigLoader's news switch follows the
 * init_channel value kept in ChannelPrefs.
 */
package com.norvaria.headlines.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvaria.headlines.channel.ChannelConfigLoader;
import com.norvaria.headlines.prefs.ChannelPrefs;
import com.norvaria.headlines.utils.AppConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefDaoTest {

    @Test
    public void unsetKeysReadTheirDefaultsAndStoredValuesOverrideThem() {
        // PrefDao is a singleton, so the writes below are what its later reads return.
        PrefDao dao = PrefDao.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(dao.getBoolean("ACTIVE_LOCKER_START"));
        assertEquals(AppConstants.categories[0], dao.getString("LATEST_WALLPAPER_CATEGORY"));
        dao.putBoolean("ACTIVE_LOCKER_START", false);
        dao.putInt("UNLOCK_STYLE", 3);
        // Of the two writes, the later value 5 is the one read back.
        dao.putInt("UNLOCK_STYLE", 5);
        assertFalse(dao.getBoolean("ACTIVE_LOCKER_START"));
        assertEquals(5, dao.getInt("UNLOCK_STYLE"));
    }

    /**
     * An int key with neither a stored value nor a default throws NumberFormatException instead of
     * returning 0.
     */
    @Test(expected = NumberFormatException.class)
    public void anUnsetIntWithoutDefaultThrows() {
        PrefDao.getInstance(RuntimeEnvironment.getApplication()).getInt("NO_SUCH_KEY");
    }

    @Test
    public void channelNewsSwitchFollowsTheChannel() {
        ChannelPrefs prefs = new ChannelPrefs(RuntimeEnvironment.getApplication());
        assertTrue(new ChannelConfigLoader(RuntimeEnvironment.getApplication()).isNewsSwitchOn(true));
        // The default channel, channel_solo, has the news switch on.
        assertEquals("channel_solo", prefs.getString("init_channel", ""));
        // Changing the stored channel changes the result of a new loader's check, here turning
        // news off.
        prefs.putString("init_channel", "channel_inze1606");
        assertFalse(new ChannelConfigLoader(RuntimeEnvironment.getApplication()).isNewsSwitchOn(true));
    }
}
