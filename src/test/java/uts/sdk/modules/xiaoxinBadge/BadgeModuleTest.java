/*
 * Checks the badge module's script calls under Robolectric: with a launcher that takes badge
 * broadcasts, set and remove show up as the last broadcast count, while a missing launcher or app
 * context makes set and the support check report false.
 */
package uts.sdk.modules.xiaoxinBadge;

import android.os.Build;

import io.dcloud.uts.UTSAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uni.host.HostRuntime;
import uni.host.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BadgeModuleTest {
    private HostRuntime host;

    @Before
    public void setUp() {
        host = new HostRuntime();
        // forget nulls ShortcutBadger's static launcher fields, so a launcher found in one test is
        // not reused in the next.
        Launcher.forget();
    }

    @Test
    public void countsReachABadgeLauncher() {
        Launcher.install(host.activity);
        assertTrue(IndexKt.setBadgeByJs(5));
        assertEquals(5, (int) Launcher.lastCount(host.activity));
        assertTrue(IndexKt.removeBadgeByJs());
        // Removing is expected to send a broadcast carrying 0, so lastCount reads 0 here rather
        // than null.
        assertEquals(0, (int) Launcher.lastCount(host.activity));
        assertTrue(IndexKt.isSupportedByJs());
        assertEquals(Build.MANUFACTURER, IndexKt.getManufacturerByJs());
    }

    @Test
    public void withoutABadgeLauncherOrContextNothingIsSet() {
        assertFalse(IndexKt.setBadgeByJs(5));
        assertFalse(IndexKt.isSupportedByJs());
        assertNull(Launcher.lastCount(host.activity));
        Launcher.install(host.activity);
        // The launcher is installed by now, so these false results come from the null app context
        // alone.
        UTSAndroid.setAppContext(null);
        assertFalse(IndexKt.setBadgeByJs(5));
        assertFalse(IndexKt.isSupportedByJs());
    }
}
