/*
 * Drives the promotion pages under Robolectric: DiversionActivity opened with a URL extra, and the
 * dialog shown by DiversionFragment.showDiversion. The page tests feed load and error events to
 * the web view's WebViewClient, then check which of the page, loading and error layouts is
 * visible, and how back and close behave. The bridge tests post JSON messages straight to the
 * LGJsBridge JavaScript interface to exercise OPEN_GAME, GET_COMMON_PARAMS, SHARE_GAME and
 * CLOSE_WEBVIEW on the activity page. Each post or show is followed by running the main looper, so
 * work posted to it has happened before the assertions.
 */
package com.ss.union.game.sdk.core.diversion.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.common.webview.jsbridge.LGJsBridge;
import com.ss.union.game.sdk.core.init.fragment.PermissionFragment;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The promotion pages in DiversionActivity and in a dialog; the bridge's actions on the first. */
@RunWith(RobolectricTestRunner.class)
public class DiversionPagesTest {

    /**
     * No server is started for this address in this class, because page loads are only simulated,
     * so just the string counts; the OPEN_GAME test relies on the page being on this host.
     */
    private static final String URL = "http://127.0.0.1:18480/promo.html";
    private static final String APK_URL = "http://127.0.0.1:18480/game.apk";
    /**
     * The message LGJsBridge gets for OPEN_GAME; its download_url must equal the Uri of the VIEW
     * intent the browser is registered for, or the chooser case would not resolve.
     */
    private static final String OPEN_GAME = "{\"action\":\"OPEN_GAME\",\"params\":"
            + "{\"download_url\":\"" + APK_URL + "\"}}";

    /**
     * JUnit makes a new instance per test, so each test reads the application Robolectric set up
     * for it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Set by openActivityPage or by the dialog test; finishLoading, receiveError and post all act
     * on it, so it must be set before they are called.
     */
    private WebView webView;

    @Before
    public void setUp() {
        // Done before each test, so code reaching the context through AppContextHolder finds this
        // test's application.
        AppContextHolder.init(app);
    }

    @Test
    public void activityPageShowsStatesGoesBackAndCloses() {
        openActivityPage();
        View loading = activity.findViewById(R.id.lg_diversion_v2_loading_layout);
        View error = activity.findViewById(R.id.lg_diversion_v2_load_error);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Right after setup only the loading layout is shown, with the page and the error layout
        // hidden.
        assertShown(loading, webView, error);
        finishLoading();
        assertShown(webView, loading, error);

        // An error that is not for the main frame leaves the page up; only a main-frame error
        // swaps in the error layout and also hides the loader.
        receiveError(false);
        assertShown(webView, error);
        receiveError(true);
        assertShown(error, webView, loading);

        // Loading another URL first means the check that follows proves the reload button loaded
        // URL again, rather than seeing the earlier load still recorded as the last one.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.lg_diversion_v2_reload).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        finishLoading();
        assertShown(webView, loading, error);

        // With history, back calls goBack once and leaves the activity running; only the close
        // button finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.lg_diversion_v2_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogPageLoadsGoesBackThenCloses() {
        // showDiversion is called once an Activity has been started, and the dialog exists only
        // after the main looper has run.
        Robolectric.buildActivity(Activity.class).setup();
        DiversionFragment.showDiversion(URL);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        webView = dialog.findViewById(R.id.lg_diversion_web_view);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        finishLoading();
        assertShown(webView, dialog.findViewById(R.id.lg_diversion_loading_layout));

        // Back with history goes back in the page and keeps the dialog; once there is no history,
        // back dismisses it after the looper runs.
        shadowOf(webView).setCanGoBack(true);
        dialog.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(webView).setCanGoBack(false);
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openGameFallsBackToBrowserElseDownloadsOnceAndInstalls() {
        openActivityPage();
        // a page of another site may not start a download
        webView.loadUrl("http://elsewhere.example/page");
        post(OPEN_GAME);
        // No toast at all: the request from the other host ends before any browser or download
        // attempt.
        assertNull(ShadowToast.getTextOfLatestToast());
        webView.loadUrl(URL);
        post(OPEN_GAME);
        // Back on the promotion page, no activity resolves the VIEW intent yet, so the failure
        // toast appears.
        assertEquals("启动浏览器失败", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL)),
                ShadowResolveInfo.newResolveInfo("Browser", "com.example.browser"));
        post(OPEN_GAME);
        // Once a browser resolves exactly that VIEW intent, a chooser is started instead of the
        // toast.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        // With the downloads provider package present, OPEN_GAME goes to DownloadManager; without
        // write permission nothing is queued, and a PermissionFragment tagged lg_permission is
        // left waiting.
        shadowOf(app.getPackageManager()).addPackage("com.android.providers.downloads");
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        post(OPEN_GAME);
        assertEquals(0, downloads.getRequestCount());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ((PermissionFragment) activity.getFragmentManager().findFragmentByTag("lg_permission"))
                .onRequestPermissionsResult(0, null, null);
        idle();
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(APK_URL, request.getUri().toString());

        // A paused download of the same URL still counts as under way, so a second OPEN_GAME
        // queues nothing new and the count stays 1.
        request.setStatus(DownloadManager.STATUS_PAUSED);
        post(OPEN_GAME);
        assertEquals(1, downloads.getRequestCount());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries id 0, the id the test expects for the single queued
        // request; it must run through the looper before the install intent appears.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent has the APK MIME type, and its data is the destination the request
        // was given.
        assertEquals(request.getDestination(), installer.getData());
    }

    @Test
    public void repliesCommonParamsSharesGameAndCloses() throws Exception {
        openActivityPage();
        post("{\"action\":\"GET_COMMON_PARAMS\"}");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is JavaScript that calls window.onLGJsMessage with the action prefixed by
        // __REPLY__ and the app's package among the parameters.
        assertTrue(js, js.contains("window.onLGJsMessage({\"action\":\"__REPLY__GET_COMMON_PARAMS\"")
                && js.contains("\"package\":\"com.ss.union.game.sdk\""));

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // a local file is not fetched
        Path image = Files.write(app.getCacheDir().toPath().resolve("share.png"), new byte[]{1, 2, 3});
        share(image.toUri().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Port 0 lets the system pick a free port; the handler sends exactly the 3 bytes it
        // declares.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/share.png", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        share("http://127.0.0.1:" + server.getAddress().getPort() + "/share.png");
        // The server can stop once share returns, because share only returns once a toast is
        // shown, or after 2 s.
        server.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存至相册"));
        // The first broadcast is taken, since the file: share sent none; its path must hold the
        // same 3 bytes that were served.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(scan.getData().getPath())));

        post("{\"action\":\"CLOSE_WEBVIEW\"}");
        assertTrue(activity.isFinishing());
    }

    /** Shares the image and waits up to 2 s for the toast that tells the result. */
    private void share(String imageUrl) throws InterruptedException {
        post("{\"action\":\"SHARE_GAME\",\"params\":{\"shared_url\":\"" + imageUrl + "\"}}");
        // Stops as soon as any toast text exists, so it only waits while no toast has been shown
        // yet in this test; each round sleeps 10 ms and runs the looper so that work finished
        // elsewhere and posted back can show its toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private void openActivityPage() {
        // The URL goes in the key_url extra; setup takes the activity through create, start and
        // resume before its views are looked up.
        Intent intent = new Intent(app, DiversionActivity.class).putExtra("key_url", URL);
        activity = Robolectric.buildActivity(DiversionActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.lg_diversion_v2_web_view);
    }

    /** The page finishes at 100% (Robolectric's WebView stays at 0). */
    private void finishLoading() {
        // An anonymous WebView reporting progress 100 is passed in place of webView, so the client
        // sees a finished load.
        shadowOf(webView).getWebViewClient().onPageFinished(new WebView(app) {
            @Override
            public int getProgress() {
                return 100;
            }
        }, URL);
    }

    private void receiveError(boolean mainFrame) {
        // A proxy stands in for the request: getUrl gives URL, and every other method,
        // isForMainFrame included, answers mainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(URL) : mainFrame);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "failed";
            }
        });
    }

    /**
     * Calls postMessage on the object registered under the name LGJsBridge, as page script would,
     * then runs the looper so replies and UI changes take effect.
     */
    private void post(String json) {
        ((LGJsBridge.JsInterface) shadowOf(webView).getJavascriptInterface("LGJsBridge")).postMessage(json);
        idle();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper; tasks posted with a delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isShown needs the view and all its ancestors to be visible, so a hidden parent also counts
     * as hidden here.
     */
    private static void assertShown(View shown, View... hidden) {
        assertTrue(shown.isShown());
        for (View view : hidden) {
            assertFalse(view.isShown());
        }
    }
}
