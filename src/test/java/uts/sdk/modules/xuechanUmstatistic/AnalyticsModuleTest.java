/*
 * Checks the analytics module's script calls against UMConfigure and MobclickAgent classes that
 * record what they receive: the pre-init, policy grant and init order, events with and without
 * parameters, and session and page calls, which the expected lists show being dropped before init
 * or without an activity and kept to one resume per pause.
 */
package uts.sdk.modules.xuechanUmstatistic;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uni.host.HostRuntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {

    @Before
    public void setUp() {
        new HostRuntime();
        // UMConfigure, MobclickAgent and the module's init and session flags are statics, so each
        // test resets them.
        UMConfigure.reset();
        MobclickAgent.received.clear();
        IndexKt.setSdkInited(false);
        IndexKt.setAppSessionActive(false);
    }

    private static void init() {
        UmengInitOptionsJSONObject options = new UmengInitOptionsJSONObject();
        options.setAppKey("key-1");
        options.setChannel("web-cloud");
        IndexKt.preInitUMByJs(options);
        IndexKt.submitPolicyGrantResultByJs(true);
        IndexKt.initUMByJs(options);
        // Drops whatever init itself sent, so a test asserts only the calls that follow.
        MobclickAgent.received.clear();
    }

    @Test
    public void initThenEventsReachTheSdk() {
        assertFalse(IndexKt.isInitedByJs());
        init();
        assertTrue(IndexKt.isInitedByJs());
        assertEquals(Arrays.asList("preInit appKey=key-1 channel=web-cloud", "submitPolicyGrantResult true",
                "init appKey=key-1 channel=web-cloud deviceType=1"), UMConfigure.received);

        // Per the expected list, null parameters go out as onEvent, while a filled object goes out
        // as onEventObject with its entries in insertion order.
        IndexKt.eventTrigByJs("open", null);
        UTSJSONObject params = new UTSJSONObject();
        params.set("item", "ball");
        params.set("count", 2);
        IndexKt.eventTrigByJs("buy", params);
        assertEquals(Arrays.asList("onEvent open", "onEventObject buy {item=ball, count=2}"), MobclickAgent.received);
    }

    @Test
    public void everythingIsIgnoredBeforeInit() {
        IndexKt.eventTrigByJs("open", null);
        assertFalse(IndexKt.onAppResumeByJs());
        assertFalse(IndexKt.onAppPauseByJs());
        assertFalse(IndexKt.onPageStartByJs("home"));
        assertFalse(IndexKt.onPageEndByJs("home"));
        assertTrue(MobclickAgent.received.isEmpty());
    }

    @Test
    public void sessionsStayPairedAndAPageOpensOne() {
        init();
        // With no session open, a page start first records onResume Activity, so the resume after
        // it returns true but records nothing new.
        assertTrue(IndexKt.onPageStartByJs("home"));
        assertTrue(IndexKt.onAppResumeByJs());
        assertTrue(IndexKt.onPageEndByJs("home"));
        assertTrue(IndexKt.onAppPauseByJs());
        // The second pause also returns true, yet no second onPause is recorded.
        assertTrue(IndexKt.onAppPauseByJs());
        assertEquals(Arrays.asList("onResume Activity", "onPageStart home", "onPageEnd home", "onPause Activity"),
                MobclickAgent.received);
    }

    @Test
    public void withoutAnActivityNoSessionOrPageStarts() {
        init();
        // With no uni activity, both resume and page start report false and send nothing.
        UTSAndroid.setUniActivity(null);
        assertFalse(IndexKt.onAppResumeByJs());
        assertFalse(IndexKt.onPageStartByJs("home"));
        assertTrue(MobclickAgent.received.isEmpty());
    }
}
