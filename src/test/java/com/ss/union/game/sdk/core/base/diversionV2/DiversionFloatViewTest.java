/*
 * Robolectric test of the V2 floating entry button: it drives the window root of a
 * DiversionFloatView with raw touch events and, after each step, checks the window position, the
 * alpha and which image is visible. It follows the button through the first show, the switch after
 * 5 seconds, a drag with edge snapping, a rotation, a tap that opens the main page and a second
 * Activity that restores the last position, and checks that destroying the Activity ends the
 * view's Timer thread.
 */
package com.ss.union.game.sdk.core.base.diversionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ss.union.game.sdk.common.ui.floatview.BaseFloatView;
import com.ss.union.game.sdk.core.diversion.impl.CrossDiversionV2ImplTest;
import com.ss.union.game.sdk.lib.utils.ResourceUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DiversionFloatViewTest {

    /**
     * The float view's window root, read by reflection; assertState and touch both act on it, and
     * it is read again for the second float view.
     */
    private ViewGroup root;

    @Test
    public void j2_entryButtonSnapsDragsAndOpensTheMainPage() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        CrossDiversionV2ImplTest.fresh("OPEN", "A", CrossDiversionV2ImplTest.CONFIG);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Timer threads alive before construction are noted so the one the constructor starts can
        // be picked out below; findFirst().get() throws if no new Timer- thread appears.
        Set<Thread> timers = timerThreads();
        DiversionFloatView floatView = new DiversionFloatView();
        Thread timer = timerThreads().stream().filter(t -> !timers.contains(t)).findFirst().get();
        floatView.show(activity);
        // rootView is private in BaseFloatView, so setAccessible is needed to read it.
        Field field = BaseFloatView.class.getDeclaredField("rootView");
        field.setAccessible(true);
        root = (ViewGroup) field.get(floatView);
        int width = BaseFloatView.getScreenWidth(activity);
        int height = BaseFloatView.getScreenHeight(activity);
        // Starting state is the big image, fully opaque, at x = width - 64 and y = two fifths of
        // the height; on a 1080 by 1920 screen that is 1016 and 768.
        assertState("lg_dv_big_float_image", 1f, width - 64, height / 5 * 2);

        // 5 s after resume: bubble and small icon on the right edge
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With the same 1080 width the bubble state expects x = 960, at the same height.
        assertState("lg_dv_bubble_image", 0.8f, width - (80 + 40), height / 5 * 2);

        // a drag far down-left: y stays above the bottom margin, the release snaps left
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 5 - width, 5 + height);
        touch(MotionEvent.ACTION_UP, 5 - width, 5 + height);
        // The move is (-width, +height), past both screen edges, so x snaps to 0 and y is held at
        // height - 74, 1846 for a 1920 height.
        assertState("lg_dv_small_float_image2", 0.8f, 0, height - (34 + 40));

        // a rotation lays it out again for the swapped sides, still on the left edge
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        root.getChildAt(0).dispatchConfigurationChanged(landscape);
        // After the change, y is expected at two fifths of the width value with integer division,
        // 432 for a width of 1080.
        assertState("lg_dv_small_float_image2", 0.8f, 0, width / 5 * 2);

        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A down and up at the same point make a tap rather than a drag.
        touch(MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://h/main?g=1&authorization=tok",
                shadowOf(activity).getNextStartedActivity().getStringExtra("key_url"));

        // dragged to the right edge lower down; the Activity goes, and with it the timer's thread
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, 5 + 2 * width, 105);
        touch(MotionEvent.ACTION_UP, 5 + 2 * width, 105);
        // The drag moved 100 px down from width / 5 * 2, so the expected height is computed before
        // the Activity goes.
        int y = width / 5 * 2 + 100;
        controller.destroy();
        // Waits up to 5 seconds for the Timer thread to end before checking it.
        timer.join(5000);
        assertFalse(timer.isAlive());

        // the next Activity's button comes back on the right edge at that height
        floatView = new DiversionFloatView();
        // A fresh view on a new Activity must start small at x = width - 30 and the saved y, so
        // the position outlives the destroyed view.
        floatView.show(Robolectric.buildActivity(Activity.class).setup().get());
        root = (ViewGroup) field.get(floatView);
        assertState("lg_dv_small_float_image", 0.8f, width - 30, y);
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer-N, so this finds every live timer thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private void assertState(String shownView, float alpha, int x, int y) {
        // Idles first so layout updates posted to the main looper are applied before reading.
        shadowOf(Looper.getMainLooper()).idle();
        // The window position lives in the x and y of the root's WindowManager.LayoutParams.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
        assertEquals(alpha, root.getChildAt(0).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, root.findViewById(ResourceUtils.getId(shownView)).getVisibility());
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are 0 with no meta state; the coordinates go straight to the
        // root.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
