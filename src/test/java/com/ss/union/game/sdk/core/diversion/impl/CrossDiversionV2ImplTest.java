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
import com.ss.union.game.sdk.core.base.diversionV2.LGCrossDiversionV2ResultInfo;
import com.ss.union.game.sdk.core.diversion.fragment.DiversionActivity;
import com.ss.union.game.sdk.shared.utils.SpUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

    public static final String CONFIG = "{\"entranceEnable\":true,\"activityStatus\":\"start\","
            + "\"totalPopupFrequency\":3,\"dailyPopupFrequency\":2,\"popUpUrl\":\"http://h/pop\","
            + "\"mainPage\":\"http://h/main?g=1\",\"endPage\":\"http://h/end?g=1\",\"authorization\":\"tok\","
            + "\"bigIcon\":\"http://h/big.png\",\"smallIcon\":\"http://h/small.png\"}";

    private static Path configFile;
    private static BackendStub backend;
    private Activity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        configFile = Files.createTempFile("backend", ".json");
        backend = BackendStub.start(18480, configFile);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Serves the V2 experiment given (null: none) and makes a new instance that fetches it. */
    public static CrossDiversionV2Impl fresh(Path file, String experiment) throws Exception {
        String abConfig = experiment == null ? "{}" : "{\"CROSS_DIVERSION_V2_EXPERIMENT\":" + experiment + "}";
        Files.write(file, ("{\"ab_config\":" + abConfig + "}").getBytes("UTF-8"));
        for (Class<?> type : new Class<?>[]{SDKAbConfigManager.class, CrossDiversionV2Impl.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return CrossDiversionV2Impl.getInstance();
    }

    private CrossDiversionV2Impl fresh(String status, String group, String config) throws Exception {
        return fresh(configFile, "{\"status\":\"" + status + "\"" + (group == null ? "" : ",\"group_name\":\"" + group + "\"")
                + ",\"config\":" + config + "}");
    }

    private String startedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(DiversionActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("key_url");
    }

    @Test
    public void j3_readsTheExperimentFromTheBackend() throws Exception {
        CrossDiversionV2Impl impl = fresh("OPEN", "A", CONFIG);

        assertTrue(impl.isShowIcon());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LGSDK")) {
            logged |= item.msg.contains("cross_diversion_v2_group {group=A}");
        }
        assertTrue(logged);
        LGCrossDiversionV2ResultInfo info = impl.getDiversionConfig();
        assertEquals("http://h/big.png", info.bigIcon);
        assertEquals("http://h/small.png", info.smallIcon);
        assertEquals("http://h/main?g=1", info.mainPage);
        assertEquals("http://h/pop", info.popUpUrl);
        assertEquals(3, info.totalPopupFrequency);
    }

    @Test
    public void iconNeedsOpenGroupAAndEntrance() throws Exception {
        assertTrue(fresh("OPEN", null, CONFIG).isShowIcon());
        assertFalse(fresh("OPEN", "B", CONFIG).isShowIcon());
        assertFalse(fresh("CLOSE", "A", CONFIG).isShowIcon());
        assertFalse(fresh("OPEN", "A", CONFIG.replace("\"entranceEnable\":true", "\"entranceEnable\":false")).isShowIcon());
        assertFalse(fresh(configFile, null).isShowIcon());
        backend.stop();
        try {
            assertFalse(fresh("OPEN", "A", CONFIG).isShowIcon());
        } finally {
            backend = BackendStub.start(18480, configFile);
        }
    }

    @Test
    public void j4_mainPageFollowsActivityStatus() throws Exception {
        fresh("OPEN", "A", CONFIG).showWebViewWithMainPageUrl();
        assertEquals("http://h/main?g=1&authorization=tok", startedUrl());

        fresh("OPEN", "A", CONFIG.replace("\"start\"", "\"end\"")).showWebViewWithMainPageUrl();
        assertEquals("http://h/end?g=1&authorization=tok", startedUrl());

        fresh("OPEN", "A", CONFIG.replace("\"start\"", "\"paused\"")).showWebViewWithMainPageUrl();
        assertNull(startedUrl());

        fresh("OPEN", "A", CONFIG.replace("http://h/main?g=1", "")).showWebViewWithMainPageUrl();
        assertNull(startedUrl());
    }

    @Test
    public void j5_popUpOpensAndIsCounted() throws Exception {
        CrossDiversionV2Impl impl = fresh("OPEN", "A", CONFIG);

        assertTrue(impl.isShowPopUp());
        impl.showWebViewWithPopUrl();
        assertEquals("http://h/pop", startedUrl());
        assertEquals(1, SpUtils.getInstance("SP_KEY_FREQUENCY_POP_UP").getInt("SP_KEY_TOTAL_FREQUENCY", 0));
    }

    @Test
    public void popUpCapsAcrossDaysAndResetWhenNotStarted() throws Exception {
        CrossDiversionV2Impl impl = fresh("OPEN", "A", CONFIG);
        // daily cap 2
        for (int i = 0; i < 2; i++) {
            assertTrue(impl.isShowPopUp());
            impl.showWebViewWithPopUrl();
            startedUrl();
        }
        assertFalse(impl.isShowPopUp());
        // next day: one more, then the total cap of 3 holds
        yesterday();
        assertTrue(impl.isShowPopUp());
        impl.showWebViewWithPopUrl();
        startedUrl();
        yesterday();
        assertFalse(impl.isShowPopUp());
        // an ended campaign shows nothing and clears the counters for the next one
        assertFalse(fresh("OPEN", "A", CONFIG.replace("\"start\"", "\"end\"")).isShowPopUp());
        assertTrue(fresh("OPEN", "A", CONFIG).isShowPopUp());
        // groups and status as for the icon
        assertFalse(fresh("OPEN", "B", CONFIG).isShowPopUp());
        assertFalse(fresh("CLOSE", "A", CONFIG).isShowPopUp());
    }

    private static void yesterday() {
        SpUtils.getInstance("SP_KEY_FREQUENCY_POP_UP").putLong("SP_KEY_LAST_TIME", System.currentTimeMillis() - 24 * 3600 * 1000L);
    }
}
