package com.ss.union.game.sdk.core.diversion.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

/**
 * J6 (DiversionActivity hosting DiversionV2Fragment) and J8 (DiversionFragment.showDiversion in a
 * dialog): the url is loaded and the page moves through its states.
 */
@RunWith(RobolectricTestRunner.class)
public class DiversionPagesTest {

    private static final String URL = "http://127.0.0.1:18480/promo.html";

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void activityPageLoadsUrlShowsStatesAndCloses() {
        Activity activity = openActivityPage(URL);
        WebView webView = activity.findViewById(R.id.lg_diversion_v2_web_view);
        View loading = activity.findViewById(R.id.lg_diversion_v2_loading_layout);
        View error = activity.findViewById(R.id.lg_diversion_v2_load_error);
        View close = activity.findViewById(R.id.lg_diversion_v2_close);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertShown(loading, webView, error);

        // the page finishes: the web view replaces the loading layout and the close button
        finishLoading(webView);
        assertShown(webView, loading, error, close);

        // a sub-frame error is ignored, a main-frame error shows the error layout
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error());
        assertShown(webView, error);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error());
        assertShown(error, webView, loading);
        assertTrue(close.isShown());

        // reload: the url is loaded again, loading shows until the page finishes
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.lg_diversion_v2_reload).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertShown(loading, error, webView);
        finishLoading(webView);
        assertShown(webView, loading, error);

        // error again, then close finishes the Activity
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error());
        close.performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogPageLoadsUrlAndBackGoesBackInHistoryThenCloses() {
        Dialog dialog = openDialogPage(URL);
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.lg_diversion_web_view);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertShown(dialog.findViewById(R.id.lg_diversion_loading_layout), webView);
        finishLoading(webView);
        assertShown(webView, dialog.findViewById(R.id.lg_diversion_loading_layout));

        shadowOf(webView).setCanGoBack(true);
        dialog.onBackPressed();
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing());

        shadowOf(webView).setCanGoBack(false);
        dialog.onBackPressed();
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(dialog.isShowing());
    }

    static Activity openActivityPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiversionActivity.class)
                .putExtra("key_url", url);
        Activity activity = Robolectric.buildActivity(DiversionActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static Dialog openDialogPage(String url) {
        Robolectric.buildActivity(Activity.class).setup();
        DiversionFragment.showDiversion(url);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The page reports it finished at 100% (a Robolectric WebView's own progress stays 0). */
    static void finishLoading(WebView webView) {
        WebView finished = new WebView(webView.getContext()) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
        shadowOf(webView).getWebViewClient().onPageFinished(finished, shadowOf(webView).getLastLoadedUrl());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view is shown, the others are not. */
    private static void assertShown(View shown, View... hidden) {
        assertTrue(shown.isShown());
        for (View view : hidden) {
            assertFalse(view.isShown());
        }
    }

    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(URL);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }
}
