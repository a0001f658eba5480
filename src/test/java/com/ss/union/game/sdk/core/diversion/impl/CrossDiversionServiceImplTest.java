/*
 * Tests CrossDiversionServiceImpl against BackendStub on port 18480, fed a config from a temp
 * file. While the backend runs, the AB-config fetch yields the activity point and the entrance
 * request gives isActive and the URL for the entry button or popup. After it stops, both fall back
 * to a closed or empty answer. It then checks that the two show methods ignore empty and null
 * URLs, and that they append the activity point as a query parameter to the URL the dialog's web
 * view loads.
 */
package com.ss.union.game.sdk.core.diversion.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.core.base.config.ab_config.SDKAbConfigManager;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class CrossDiversionServiceImplTest {

    private final CrossDiversionServiceImpl service = CrossDiversionServiceImpl.getInstance();

    @Test
    public void answersAsTheBackendSaysAndOpensPages() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        // Written with single quotes for readability, then turned into JSON; entrances are keyed
        // by activity point, and popup has no is_active.
        byte[] config = ("{'ab_config':{'CROSS_DIVERSION_EXPERIMENT':{'status':'OPEN',"
                + "'activity_point':'entry_button'}},'entrances':{"
                + "'entry_button':{'is_active':true,'url':'http://entry'},"
                + "'popup':{'url':'http://popup'}}}").replace('\'', '"').getBytes();
        BackendStub stub = BackendStub.start(18480, Files.write(Files.createTempFile(null, null), config));
        try {
            assertEquals("entry_button", fetchActivityPoint());
            assertTrue(ShadowLog.getLogsForTag("LGSDK").stream().anyMatch(log -> log.msg.contains("cross_diversion_test_group")));
            assertEquals("true http://entry", requestEntrance(true));
            // The popup entry lacks is_active, so it comes back as false, with its URL.
            assertEquals("false http://popup", requestEntrance(false));
        } finally {
            stub.stop();
        }
        // With the backend stopped, the fetch passes null info, giving "closed", and the entrance
        // answers false with an empty URL.
        assertEquals("closed", fetchActivityPoint());
        assertEquals("false ", requestEntrance(true));
        service.activeShowWebViewWithURL("");
        service.passiveShowWebViewWithURL(null);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        service.activeShowWebViewWithURL("http://entry");
        assertEquals("http://entry?activityPoint=entry_button", loadedUrl());
        service.passiveShowWebViewWithURL("http://popup");
        assertEquals("http://popup?activityPoint=popup", loadedUrl());
        assertFalse(CrossDiversionServiceImpl.enableSkipCoupon());
    }

    private String fetchActivityPoint() {
        // Clearing the singleton makes each call start from a new SDKAbConfigManager instead of
        // one left over from an earlier fetch.
        ReflectionHelpers.setStaticField(SDKAbConfigManager.class, "instance", null);
        String[] point = {"none"};
        // The result is read right after the call, so "none" would remain if the callback arrived
        // later; the test relies on it coming within the call.
        service.fetchCrossDiversionInfo(info -> point[0] = info == null ? "closed" : info.getActivityPoint());
        return point[0];
    }

    private String requestEntrance(boolean entry) throws Exception {
        String[] answer = {null};
        service.requestShowEntranceIsActive(entry, (isActive, url) -> answer[0] = isActive + " " + url);
        // Waits up to 500 rounds of 10 ms, about 5 s, and runs the main looper each round so a
        // callback posted there can run.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    private static String loadedUrl() {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.lg_diversion_web_view)).getLastLoadedUrl();
    }
}
