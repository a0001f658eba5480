package com.ss.union.game.sdk.core.diversion.fragment;

import static com.ss.union.game.sdk.core.diversion.fragment.DiversionPagesTest.idle;
import static com.ss.union.game.sdk.core.diversion.fragment.DiversionPagesTest.openActivityPage;
import static com.ss.union.game.sdk.core.diversion.fragment.DiversionPagesTest.openDialogPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.ss.union.game.sdk.R;
import com.ss.union.game.sdk.common.download.GameDownloadManager;
import com.ss.union.game.sdk.common.webview.jsbridge.LGJsBridge;
import com.ss.union.game.sdk.core.init.fragment.PermissionFragment;
import com.ss.union.game.sdk.support.util.AppContextHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * The pages' JavaScript bridge: the page's messages and the SDK's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class DiversionBridgeTest {

    private static final String APK_URL = "http://127.0.0.1:18480/game.apk";
    private static final String OPEN_GAME = "{\"action\":\"OPEN_GAME\",\"params\":"
            + "{\"download_url\":\"" + APK_URL + "\",\"package\":\"com.example.game\"}}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // statics kept from earlier tests' application
        setStatic(GameDownloadManager.class, "completeReceiver", null);
        ((List<?>) field(com.ss.union.game.sdk.common.download.DownloadManager.class, "listeners")
                .get(com.ss.union.game.sdk.common.download.DownloadManager.getInstance())).clear();
    }

    @Test
    public void getCommonParamsIsAnsweredOnBothPages() throws Exception {
        WebView v2 = openActivityPage("http://127.0.0.1/v2").findViewById(R.id.lg_diversion_v2_web_view);
        WebView v1 = openDialogPage("http://127.0.0.1/v1").findViewById(R.id.lg_diversion_web_view);
        for (WebView webView : new WebView[]{v2, v1}) {
            post(webView, "{\"action\":\"GET_COMMON_PARAMS\"}");
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            String prefix = "window.onLGJsMessage && window.onLGJsMessage(";
            assertTrue(js, js.startsWith(prefix));
            JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            assertEquals("__REPLY__GET_COMMON_PARAMS", reply.getString("action"));
            assertEquals(app.getPackageName(), reply.getJSONObject("params").getString("package"));
            assertTrue(reply.getJSONObject("params").has("device_model"));
        }
    }

    @Test
    public void openGameAsksPermissionDownloadsOnceAndInstalls() throws Exception {
        installDownloadProvider();
        Activity activity = openActivityPage("http://127.0.0.1/v2");
        WebView webView = activity.findViewById(R.id.lg_diversion_v2_web_view);
        DownloadManager system = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(system);

        // storage permission not granted yet: it is asked for, nothing is enqueued
        post(webView, OPEN_GAME);
        PermissionFragment asking = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("lg_permission");
        assertNotNull(asking);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        assertEquals(0, downloads.getRequestCount());
        // the user allows it (the fragment reads the grants again)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        asking.onRequestPermissionsResult(0, new String[0], new int[0]);
        idle();
        assertEquals(1, downloads.getRequestCount());
        Cursor cursor = system.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(downloads.getRequest(id));
        assertEquals(APK_URL, shadowRequest.getUri().toString());

        // a paused download is not started again
        shadowRequest.setStatus(DownloadManager.STATUS_PAUSED);
        post(webView, OPEN_GAME);
        assertEquals(1, downloads.getRequestCount());

        // completion: the package installer opens the downloaded file
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(shadowRequest.getDestination(), installer.getData());
        assertTrue(installer.getData().getPath().endsWith("game.apk"));
    }

    @Test
    public void openGameWithoutDownloadProviderOpensBrowserOrToasts() throws Exception {
        Activity activity = openActivityPage("http://127.0.0.1/v2");
        WebView webView = activity.findViewById(R.id.lg_diversion_v2_web_view);

        post(webView, OPEN_GAME);
        idle();
        assertEquals("启动浏览器失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL)), browser);
        post(webView, OPEN_GAME);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(APK_URL), view.getData());
    }

    @Test
    public void closeWebViewFinishesActivityAndClosesDialog() throws Exception {
        Activity activity = openActivityPage("http://127.0.0.1/v2");
        post(activity.findViewById(R.id.lg_diversion_v2_web_view), "{\"action\":\"CLOSE_WEBVIEW\"}");
        assertTrue(activity.isFinishing());

        Dialog dialog = openDialogPage("http://127.0.0.1/v1");
        post(dialog.findViewById(R.id.lg_diversion_web_view), "{\"action\":\"CLOSE_WEBVIEW\"}");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareGameSavesImageScansItAndToasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File image = temp.newFile("share.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        WebView webView = openActivityPage("http://127.0.0.1/v2").findViewById(R.id.lg_diversion_v2_web_view);

        post(webView, "{\"action\":\"SHARE_GAME\",\"params\":{\"shared_url\":\"" + image.toURI()
                + "\",\"package\":\"com.example.game\"}}");
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("图片已保存至相册\n快发送给微信好友或朋友圈吧", ShadowToast.getTextOfLatestToast());
        Intent scan = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                scan = intent;
            }
        }
        File saved = new File(scan.getData().getPath());
        assertTrue(saved.getName().startsWith("lg_") && saved.getName().endsWith(".png"));
        assertEquals(new String(Files.readAllBytes(image.toPath()), "ISO-8859-1"),
                new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1"));
    }

    /** What the page's window.LGJsBridge.postMessage(json) does. */
    private static void post(WebView webView, String json) {
        ((LGJsBridge.JsInterface) shadowOf(webView).getJavascriptInterface("LGJsBridge")).postMessage(json);
        idle();
    }

    private void installDownloadProvider() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(app.getPackageManager()).installPackage(provider);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
