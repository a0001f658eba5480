package com.ss.union.game.sdk.core.base.diversionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ss.union.game.sdk.common.ui.floatview.BaseFloatView;
import com.ss.union.game.sdk.core.diversion.impl.CrossDiversionV2ImplTest;
import com.ss.union.game.sdk.lib.utils.ResourceUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class DiversionFloatViewTest {

    private static BackendStub backend;
    private static Path configFile;
    private ActivityController<Activity> controller;
    private Activity activity;
    private DiversionFloatView floatView;
    private ViewGroup root;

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
    public void setUp() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        File icon = Files.createTempFile("icon", ".png").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon);
        CrossDiversionV2ImplTest.fresh(configFile, "{\"status\":\"OPEN\",\"group_name\":\"A\",\"config\":"
                + CrossDiversionV2ImplTest.CONFIG.replace("http://h/big.png", icon.toURI().toString()) + "}");
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @Test
    public void j2_entryButtonShowsSnapsDragsAndOpensTheMainPage() throws Exception {
        floatView = new DiversionFloatView();
        floatView.show(activity);
        root = field("rootView");
        idle();
        int width = BaseFloatView.getScreenWidth(activity);
        int height = BaseFloatView.getScreenHeight(activity);
        int dp = Math.round(activity.getResources().getDisplayMetrics().density);
        // normal: the big icon at the right side, 2/5 down; its icon loads from the config's url
        assertState("lg_dv_big_float_image", 1f, width - 64 * dp, height / 5 * 2);
        ImageView big = view("lg_dv_big_float_image");
        for (int i = 0; i < 200 && big.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(big.getDrawable());

        // 5 s after resume: small icon on the right edge with the bubble, then the plain small icon
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertState("lg_dv_small_float_image", 0.8f, width - (80 + 40) * dp, height / 5 * 2);
        assertEquals(View.VISIBLE, view("lg_dv_bubble_image").getVisibility());
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // the bubble timer's message
        }
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertState("lg_dv_small_float_image", 0.8f, width - 30 * dp, height / 5 * 2);

        // drag far down and to the left: y stays above the bottom margin, release snaps left
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 5 - width, 5 + height);
        touch(MotionEvent.ACTION_UP, 5 - width, 5 + height);
        assertState("lg_dv_small_float_image2", 0.8f, 0, height - 34 * dp - 40 * dp);

        // rotation: laid out again for the swapped sides
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        root.dispatchConfigurationChanged(landscape);
        assertState("lg_dv_small_float_image2", 0.8f, 0, Math.min(width, height) / 5 * 2);

        // a tap reaches the click listener: event logged, main page opened
        idle();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LGSDK")) {
            logged |= item.msg.contains("cross_diversion_v2_entry_click");
        }
        assertTrue(logged);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://h/main?g=1&authorization=tok", intent.getStringExtra("key_url"));

        // the Activity's end removes the view
        controller.pause().stop().destroy();
        assertNull(root.getParent());
    }

    private void assertState(String shownIcon, float alpha, int x, int y) throws Exception {
        idle();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
        assertEquals(alpha, view("lg_dv_float_layout_root").getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, view(shownIcon).getVisibility());
        if (!shownIcon.equals("lg_dv_big_float_image")) {
            assertEquals(View.GONE, view("lg_dv_big_float_image").getVisibility());
        }
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private <T extends View> T view(String name) {
        return root.findViewById(ResourceUtils.getId(name));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = BaseFloatView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(floatView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
