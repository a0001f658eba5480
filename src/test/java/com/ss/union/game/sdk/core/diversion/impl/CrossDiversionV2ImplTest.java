/*
 * Tests CrossDiversionV2Impl's icon, main page and popup decisions, taken from the
 * CROSS_DIVERSION_V2_EXPERIMENT entry of the AB config. fresh clears the cached SDKAbConfigManager
 * and CrossDiversionV2Impl, writes the given status, group and config to a temp file, and runs
 * BackendStub only while getInstance runs, so each instance has read exactly that config within
 * the call. The pages opened are read back as the key_url extra of the next started activity.
 * setUp registers the context and starts an activity before each test.
 */
package com.ss.union.game.sdk.core.diversion.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ss.union.game.sdk.core.base.config.ab_config.SDKAbConfigManager;
import com.ss.union.game.sdk.shared.utils.SpUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class CrossDiversionV2ImplTest {

    /**
     * Public so that other tests can share it; its total popup cap of 3 and daily cap of 2 are
     * what j5 counts against.
     */
    public static final String CONFIG = "{\"entranceEnable\":true,\"activityStatus\":\"start\","
            + "\"totalPopupFrequency\":3,\"dailyPopupFrequency\":2,\"popUpUrl\":\"http://h/pop\","
            + "\"mainPage\":\"http://h/main?g=1\",\"endPage\":\"http://h/end?g=1\",\"authorization\":\"tok\"}";

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
    }

    // a new instance fed by the stand-in (status null: no backend)
    public static CrossDiversionV2Impl fresh(String status, String group, String config) throws Exception {
        // Nulls the private static instance field of both classes by reflection, so the next
        // getInstance builds anew.
        for (Class<?> type : new Class<?>[]{SDKAbConfigManager.class, CrossDiversionV2Impl.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A null status starts no backend, so the instance gets no config at all.
        if (status == null) {
            return CrossDiversionV2Impl.getInstance();
        }
        Path file = Files.createTempFile("ab", ".json");
        Files.write(file, ("{\"ab_config\":{\"CROSS_DIVERSION_V2_EXPERIMENT\":{\"status\":\"" + status
                + "\",\"group_name\":\"" + group + "\",\"config\":" + config + "}}}").getBytes());
        BackendStub backend = BackendStub.start(18480, file);
        try {
            return CrossDiversionV2Impl.getInstance();
        } finally {
            backend.stop();
        }
    }

    private String startedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Gives null when nothing was started; the looper runs first, so a start posted to it is
        // seen.
        return intent == null ? null : intent.getStringExtra("key_url");
    }

    @Test
    public void j3_iconNeedsOpenGroupAOrNoneAndEntrance() throws Exception {
        // Group A or an empty group shows the icon; group B, a CLOSE status, entranceEnable false,
        // or no config at all does not.
        assertTrue(fresh("OPEN", "A", CONFIG).isShowIcon());
        assertTrue(ShadowLog.getLogsForTag("LGSDK").stream().anyMatch(log -> log.msg.contains("group=A")));
        assertTrue(fresh("OPEN", "", CONFIG).isShowIcon());
        assertFalse(fresh("OPEN", "B", CONFIG).isShowIcon());
        assertFalse(fresh("CLOSE", "A", CONFIG).isShowIcon());
        // The word true appears only in entranceEnable, so this replace turns just that flag off.
        assertFalse(fresh("OPEN", "A", CONFIG.replace("true", "false")).isShowIcon());
        assertFalse(fresh(null, null, null).isShowIcon());
    }

    @Test
    public void j4_mainPageFollowsActivityStatus() throws Exception {
        fresh("OPEN", "A", CONFIG).showWebViewWithMainPageUrl();
        // mainPage already holds ?g=1, so the token is added with &authorization=tok.
        assertEquals("http://h/main?g=1&authorization=tok", startedUrl());
        fresh("OPEN", "A", CONFIG.replace("start", "end")).showWebViewWithMainPageUrl();
        assertEquals("http://h/end?g=1&authorization=tok", startedUrl());
        // Only the start and end statuses open a page; paused, or start with an empty mainPage,
        // starts nothing.
        fresh("OPEN", "A", CONFIG.replace("start", "paused")).showWebViewWithMainPageUrl();
        assertNull(startedUrl());
        fresh("OPEN", "A", CONFIG.replace("http://h/main?g=1", "")).showWebViewWithMainPageUrl();
        assertNull(startedUrl());
    }

    @Test
    public void j5_popUpIsCountedAndCappedAcrossDays() throws Exception {
        CrossDiversionV2Impl impl = fresh("OPEN", "A", CONFIG);
        // Two popups fit the daily cap of 2, and each one opens popUpUrl.
        for (int i = 0; i < 2; i++) {
            assertTrue(impl.isShowPopUp());
            impl.showWebViewWithPopUrl();
            assertEquals("http://h/pop", startedUrl());
        }
        // daily cap 2, next day 1 more, then total cap 3
        assertFalse(impl.isShowPopUp());
        // Moving the last popup time back a day resets the daily count, so a third popup is
        // allowed; that makes 3, the total cap, so even after another day no more are shown.
        yesterday();
        assertTrue(impl.isShowPopUp());
        impl.showWebViewWithPopUrl();
        startedUrl();
        yesterday();
        assertFalse(impl.isShowPopUp());
        // a status other than "start" clears the counters
        assertFalse(fresh("OPEN", "A", CONFIG.replace("start", "end")).isShowPopUp());
        assertTrue(fresh("OPEN", "A", CONFIG).isShowPopUp());
    }

    private static void yesterday() {
        // Sets the stored last popup time in the SP_KEY_FREQUENCY_POP_UP store to exactly 24 hours
        // ago.
        SpUtils.getInstance("SP_KEY_FREQUENCY_POP_UP").putLong("SP_KEY_LAST_TIME", System.currentTimeMillis() - 24 * 3600 * 1000L);
    }
}
