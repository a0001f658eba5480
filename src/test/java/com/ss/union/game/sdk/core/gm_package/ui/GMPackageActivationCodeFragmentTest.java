/*
 * Opens the activation-code dialog and checks its input: only letters and digits, up to six, shown
 * in upper case, with commit enabled at six. A code refused by BackendStub shows the tip without
 * calling the success callback. After the backend stops, a commit leaves the input page, and the
 * lock's close button brings it back.
 */
package com.ss.union.game.sdk.core.gm_package.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class GMPackageActivationCodeFragmentTest {

    @Test
    public void takesSixLettersOrDigitsAndRefusesCodes() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        boolean[] succeeded = {false};
        GMPackageActivationCodeFragment.showActivationDialog(() -> succeeded[0] = true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText codeView = dialog.findViewById(R.id.gm_package_activation_code_et);
        View tipsView = dialog.findViewById(R.id.gm_package_activation_code_tips);
        View commitView = dialog.findViewById(R.id.gm_package_activation_code_commit);
        // Worked case: é is dropped and the limit of six drops the 3, leaving a1b2cD, which the
        // transformation shows as A1B2CD.
        codeView.append("a1b2cé");
        codeView.append("D3");
        assertEquals("A1B2CD", codeView.getTransformationMethod()
                .getTransformation(codeView.getText(), codeView).toString());
        assertTrue(commitView.isEnabled());

        // The empty temp file does not matter here: the verify path refuses every code without
        // reading the config.
        BackendStub stub = BackendStub.start(18480, Files.createTempFile(null, null));
        try {
            commitView.performClick();
            // The loading view is the second child of the input's grandparent, shown while the
            // request is under way.
            View loading = ((ViewGroup) codeView.getParent().getParent()).getChildAt(1);
            assertTrue(loading.isShown());
            waitUntil(tipsView::isShown);
            assertFalse(loading.isShown());
        } finally {
            stub.stop();
        }
        assertFalse(succeeded[0]);
        // Deleting the sixth character leaves five, which disables commit and hides the tip.
        codeView.getText().delete(5, 6);
        assertFalse(commitView.isEnabled());
        assertFalse(tipsView.isShown());

        // Back to six characters, but now with no backend listening.
        codeView.append("4");
        commitView.performClick();
        waitUntil(() -> !codeView.isShown());
        dialog.findViewById(R.id.gm_package_lock_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.findViewById(R.id.gm_package_activation_code_et).isShown());
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // Polls up to 500 times every 10 ms, about 5 s, running the main looper each time, then
        // asserts so that a timeout fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
