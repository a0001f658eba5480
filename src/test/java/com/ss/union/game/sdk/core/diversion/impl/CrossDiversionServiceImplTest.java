package com.ss.union.game.sdk.core.diversion.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.core.base.config.ab_config.SDKAbConfigManager;
import com.ss.union.game.sdk.core.crossdiversion.entity.CrossDiversionInfo;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionInfoCallback;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionShowCallback;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendStub;

/**
 * J7: the V1 cross-diversion service against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossDiversionServiceImplTest {

    private static final String PAGE = "http://127.0.0.1:18480/diversion.html";
    private static final String ENTRANCES = "\"entrances\":{"
            + "\"entry_button\":{\"is_active\":true,\"url\":\"" + PAGE + "\"},"
            + "\"popup\":{\"is_active\":true,\"url\":\"http://127.0.0.1:18480/popup.html\"}}";

    private final CrossDiversionServiceImpl service = CrossDiversionServiceImpl.getInstance();
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        resetAbConfig();
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void fetchesInfoAsksTheEntranceAndOpensItsPage() throws Exception {
        serve("OPEN");
        CrossDiversionInfo info = fetchInfo();
        assertEquals("entry_button", info.getActivityPoint());
        assertTrue(ShadowLog.getLogsForTag("LGSDK").stream()
                .anyMatch(log -> log.msg.equals("event cross_diversion_test_group {group_name=A}")));

        Object[] answer = requestEntrance(true);
        assertEquals(true, answer[0]);
        assertEquals(PAGE, answer[1]);

        service.activeShowWebViewWithURL((String) answer[1]);
        idle();
        assertEquals(PAGE + "?activityPoint=entry_button", loadedUrl());
    }

    @Test
    public void closedExperimentOrNoBackendGivesNoInfo() throws Exception {
        serve("CLOSE");
        assertNull(fetchInfo());
        stub.stop();
        stub = null;
        resetAbConfig();
        assertNull(fetchInfo());
    }

    @Test
    public void popupEntranceAndPageAndFailedRequest() throws Exception {
        serve("OPEN");
        Object[] answer = requestEntrance(false);
        assertEquals(true, answer[0]);
        assertEquals("http://127.0.0.1:18480/popup.html", answer[1]);
        service.passiveShowWebViewWithURL((String) answer[1]);
        idle();
        assertEquals("http://127.0.0.1:18480/popup.html?activityPoint=popup", loadedUrl());

        stub.stop();
        stub = null;
        answer = requestEntrance(true);
        assertEquals(false, answer[0]);
        assertEquals("", answer[1]);
    }

    @Test
    public void emptyUrlOpensNothingAndSkipCouponIsOffByDefault() {
        service.activeShowWebViewWithURL("");
        service.passiveShowWebViewWithURL(null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(CrossDiversionServiceImpl.enableSkipCoupon());
    }

    // the AB config is fetched once per manager: a new manager fetches again
    private static void resetAbConfig() throws Exception {
        Field instance = SDKAbConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void serve(String status) throws Exception {
        Path config = Files.createTempFile("backend", ".json");
        Files.write(config, ("{\"ab_config\":{\"CROSS_DIVERSION_EXPERIMENT\":{\"status\":\"" + status
                + "\",\"group_name\":\"A\",\"diversion_group_name\":\"A\",\"activity_point\":\"entry_button\","
                + "\"config\":{}}}," + ENTRANCES + "}").getBytes("UTF-8"));
        stub = BackendStub.start(18480, config);
    }

    private CrossDiversionInfo fetchInfo() {
        final CrossDiversionInfo[] result = {new CrossDiversionInfo()};
        service.fetchCrossDiversionInfo(new LGCrossDiversionInfoCallback() {
            @Override
            public void result(CrossDiversionInfo crossDiversionInfo) {
                result[0] = crossDiversionInfo;
            }
        });
        return result[0];
    }

    private Object[] requestEntrance(boolean entry) throws InterruptedException {
        final Object[] answer = new Object[2];
        service.requestShowEntranceIsActive(entry, new LGCrossDiversionShowCallback() {
            @Override
            public void onResult(boolean isActive, String url) {
                answer[0] = isActive;
                answer[1] = url;
            }
        });
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return answer;
    }

    private static String loadedUrl() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = dialog.findViewById(R.id.lg_diversion_web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
