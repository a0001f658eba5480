package com.ss.union.game.sdk.core.gm_package.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.core.activation.callback.ActivationSuccessCallback;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendStub;

/**
 * J9: the activation-code dialog. The stand-in refuses every code; nothing here passes the check.
 */
@RunWith(RobolectricTestRunner.class)
public class GMPackageActivationCodeFragmentTest {

    private Dialog dialog;
    private EditText codeView;
    private View tipsView;
    private View commitView;
    private final boolean[] succeeded = {false};

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        GMPackageActivationCodeFragment.showActivationDialog(new ActivationSuccessCallback() {
            @Override
            public void onSuccess() {
                succeeded[0] = true;
            }
        });
        idle();
        dialog = ShadowDialog.getLatestDialog();
        codeView = dialog.findViewById(R.id.gm_package_activation_code_et);
        tipsView = dialog.findViewById(R.id.gm_package_activation_code_tips);
        commitView = dialog.findViewById(R.id.gm_package_activation_code_commit);
    }

    @Test
    public void refusedCodeShowsTheTipUntilTheCodeIsEdited() throws Exception {
        Path config = Files.createTempFile("backend", ".json");
        Files.write(config, "{}".getBytes("UTF-8"));
        BackendStub stub = BackendStub.start(18480, config);
        try {
            type("abc123");
            commitView.performClick();
            // loading over the page (the layout's holder) while the code is checked
            ViewGroup page = (ViewGroup) codeView.getParent().getParent();
            assertTrue(page.getChildAt(page.getChildCount() - 1).isShown());
            waitUntil(tipsView);
            assertFalse(page.getChildAt(page.getChildCount() - 1).isShown());
        } finally {
            stub.stop();
        }
        assertFalse(succeeded[0]);
        assertTrue(dialog.isShowing());

        // an edit to fewer than six disables commit and hides the tip
        codeView.getText().delete(5, 6);
        assertFalse(commitView.isEnabled());
        assertFalse(tipsView.isShown());
    }

    @Test
    public void takesSixAsciiLettersOrDigitsShownUpperCase() {
        assertFalse(commitView.isEnabled());
        assertFalse(tipsView.isShown());
        type("a1-b é_2c");
        assertEquals("a1b2c", codeView.getText().toString());
        assertFalse(commitView.isEnabled());
        type("D3x");
        assertEquals("a1b2cD", codeView.getText().toString());
        assertEquals("A1B2CD", codeView.getTransformationMethod()
                .getTransformation(codeView.getText(), codeView).toString());
        assertTrue(commitView.isEnabled());
    }

    @Test
    public void noBackendShowsTheLockPageInTheDialogAndItsCloseClosesIt() throws Exception {
        type("ABC123");
        commitView.performClick();
        View close = null;
        for (int i = 0; i < 500 && close == null; i++) {
            Thread.sleep(10);
            idle();
            close = dialog.findViewById(R.id.gm_package_lock_close);
        }
        assertNotNull(close);
        assertNull(dialog.findViewById(R.id.gm_package_activation_code_et));
        assertFalse(succeeded[0]);

        close.performClick();
        idle();
        assertNull(dialog.findViewById(R.id.gm_package_lock_close));
        assertTrue(dialog.findViewById(R.id.gm_package_activation_code_et).isShown());
    }

    /** Types each character, as a keyboard would. */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            codeView.getText().append(c);
        }
    }

    private static void waitUntil(View view) throws InterruptedException {
        for (int i = 0; i < 500 && !view.isShown(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(view.isShown());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
