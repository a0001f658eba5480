/*
 * Robolectric test that opens the SDK version dialog over a resumed Activity, checks its text and
 * scrolling, and closes it with its close button.
 */
package com.ss.union.game.sdk.core.base.debug.sdkVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.ss.union.game.sdk.lib.utils.ResourceUtils;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkVersionFragmentTest {

    @Test
    public void showsTheVersionLinesAndCloses() {
        // Init must come first: it registers the tracker that sees the Activity resumed on the
        // next line.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SdkVersionFragment.show();
        // Idles the main looper so tasks posted by show run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("lg_fragment_dialog");
        assertTrue(dialog.getDialog().isShowing());
        TextView content = dialog.getDialog().findViewById(ResourceUtils.getId("id_lg_fragment_sdk_version_content"));
        String text = content.getText().toString();
        // Eleven lines are expected, and the first and last are checked exactly.
        assertEquals(11, text.split("\n").length);
        assertTrue(text.startsWith("LightGameSDK：2.7.2.0\n"));
        assertTrue(text.endsWith("滑块验证 SDK：1.1.1-alpha.0"));
        // ScrollingMovementMethod lets the text scroll inside its view when it is taller than the
        // view.
        assertTrue(content.getMovementMethod() instanceof ScrollingMovementMethod);

        dialog.getDialog().findViewById(ResourceUtils.getId("id_lg_fragment_sdk_version_close")).performClick();
        // Idling again lets the removal triggered by the click finish before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
