/*
 * Shows a web page in a dialog fragment and lets that page's JavaScript ask for common parameters,
 * start a game download, save and share an image, or close the page. show() wraps newInstance(url)
 * in a FragmentDialog, and initArgument stores the url. The BaseFragment hooks then build the
 * views, configure the WebView and register its bridge, wire listeners and load the page.
 * initWebView, initListener and loadData all use the view fields that initView assigns, so they
 * need initView to have run first. The errorShown flag is shared between the three show* state
 * methods and onPageFinished, so a failed load stays on the error screen.
 */
package com.ss.union.game.sdk.core.diversion.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.game.sdk.common.dialog.BaseFragment;
import com.ss.union.game.sdk.common.dialog.FragmentDialog;
import com.ss.union.game.sdk.common.download.DownloadManager;
import com.ss.union.game.sdk.common.download.GameDownloadInfo;
import com.ss.union.game.sdk.common.download.GameDownloadManager;
import com.ss.union.game.sdk.common.webview.jsbridge.JsMessage;
import com.ss.union.game.sdk.common.webview.jsbridge.JsMessageHandler;
import com.ss.union.game.sdk.common.webview.jsbridge.LGJsBridge;
import com.ss.union.game.sdk.core.base.coupon.event.CrossDiversionV2EventReporter;
import com.ss.union.game.sdk.core.base.init.callback.LGRequestPermissionCallback;
import com.ss.union.game.sdk.core.download.listener.DownloadCompletedListener;
import com.ss.union.game.sdk.core.init.fragment.PermissionFragment;
import com.ss.union.game.sdk.core.log.AppLogger;
import com.ss.union.game.sdk.support.params.CommonParams;
import com.ss.union.game.sdk.support.util.AppContextHolder;
import com.ss.union.game.sdk.support.util.FileUtils;
import com.ss.union.game.sdk.support.util.ThreadUtils;
import com.ss.union.game.sdk.support.util.ToastUtils;
import com.ss.union.game.sdk.support.util.log.DebugLogger;
import com.ss.union.game.sdk.support.webview.WebViewConfigurator;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:互推页面
 */
public class DiversionV2Fragment extends BaseFragment {

    /**
     * Bundle key written by newInstance and read back by initArgument.
     */
    private static final String KEY_URL = "key_url";

    /**
     * Prepended to a request's action when answering it, so a "GET_COMMON_PARAMS" request is
     * answered with the action "__REPLY__GET_COMMON_PARAMS".
     */
    private static final String REPLY_PREFIX = "__REPLY__";

    /**
     * Actions matched against JsMessage.action in registerJsBridge; a message with any other
     * action is ignored.
     */
    private static final String ACTION_OPEN_GAME = "OPEN_GAME";
    private static final String ACTION_SHARE_GAME = "SHARE_GAME";
    private static final String ACTION_CLOSE_WEBVIEW = "CLOSE_WEBVIEW";
    private static final String ACTION_GET_COMMON_PARAMS = "GET_COMMON_PARAMS";
    /**
     * Page address taken from the arguments; it is loaded by loadData and is also the reference
     * that isPageOnHostOf checks before a download or share is allowed.
     */
    private String url;
    private FrameLayout browserContainer;
    private WebView webView;
    private ImageView closeButton;
    private LinearLayout loadErrorLayout;
    private TextView reloadButton;
    private LinearLayout loadingLayout;
    /**
     * Set to false by showLoading and to true by showLoadError; onPageFinished checks it so a load
     * that finishes after an error does not replace the error screen with the WebView.
     */
    private boolean errorShown;
    /**
     * Created and registered in initListener and unregistered in onDestroy; startDownload adds
     * each URL to it just before downloading.
     */
    private DownloadCompletedListener downloadListener;

    /**
     * Applies the shared WebView configuration and then the settings for this page, and installs
     * the page client, chrome client and JS bridge; it is called from initData after initView has
     * assigned webView.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        WebViewConfigurator.from(getActivity())
                .setEnabled(true)
                .apply(webView);
        WebSettings webSettings = webView.getSettings();
        // Remote debugging of page contents is switched on only when the host app is marked
        // debuggable in its manifest.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, an https page may not load http sub-resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        String userAgent = webView.getSettings().getUserAgentString();
        // The suffix is appended to the default agent, so a default ending in "Safari/537.36"
        // becomes "Safari/537.36/ohayoo".
        userAgent = userAgent + "/ohayoo";
        webView.getSettings().setUserAgentString(userAgent);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new ChromeWebViewClient());
        registerJsBridge(webView);
    }

    /**
     * Besides showing the spinner, this clears errorShown, so a reload after a failure can reveal
     * the WebView again once it finishes.
     */
    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadErrorLayout.setVisibility(View.GONE);
        errorShown = false;
    }

    private void showLoadError() {
        loadErrorLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorShown = true;
    }

    /**
     * The close button is hidden here, so once the page is shown it can only be left by the
     * CLOSE_WEBVIEW action or the system back handling.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        loadErrorLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Wraps the view intent in a chooser; when no activity can handle the URL, a failure toast is
     * shown instead of starting an activity that does not exist.
     */
    private void openInBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            ToastUtils.getInstance().showToast("启动浏览器失败");
        }
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The WebView is revealed only when loading has reached 100 percent and no error was
            // flagged since the last showLoading.
            if (!errorShown && view.getProgress() == 100) {
                showWebView();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From API 23 the request-based overload below handles errors, so returning here keeps
            // a failure from being handled twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
            showLoadError();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the main document shows the error screen; a failed image or script
            // inside a loaded page does not.
            if (request.isForMainFrame()) {
                showLoadError();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the request rather than proceeding with it.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 非 http(s) 链接不在 WebView 中加载
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return true;
            }
            return false;
        }
    }

    private class ChromeWebViewClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * 注册 js 通信处理
     */
    private void registerJsBridge(WebView webView) {
        // Kept final so the handler below can reply through the same bridge instance.
        final LGJsBridge bridge = new LGJsBridge();
        bridge.registerJsHandler(webView, new JsMessageHandler() {
            @Override
            public void onJsMessage(JsMessage message) {
                if (ACTION_GET_COMMON_PARAMS.equals(message.action)) {
                    replyCommonParams(bridge, message);
                } else if (ACTION_OPEN_GAME.equals(message.action)) {
                    String downloadUrl = message.params.optString("download_url");
                    String packageName = message.params.optString("package");
                    // A download starts only for an http or https URL, and only when
                    // LGJsBridge.isPageOnHostOf accepts the WebView's current page against the
                    // configured url.
                    if (URLUtil.isNetworkUrl(downloadUrl) && LGJsBridge.isPageOnHostOf(webView, url)) {
                        startDownload(downloadUrl, packageName);
                    }
                } else if (ACTION_SHARE_GAME.equals(message.action)) {
                    String sharedUrl = message.params.optString("shared_url");
                    String packageName = message.params.optString("package");
                    // The share request uses the same URL and host checks as OPEN_GAME before any
                    // permission is requested.
                    if (URLUtil.isNetworkUrl(sharedUrl) && LGJsBridge.isPageOnHostOf(webView, url)) {
                        saveAndShareImage(sharedUrl, packageName);
                    }
                } else if (ACTION_CLOSE_WEBVIEW.equals(message.action)) {
                    // back() also finishes the host activity, so closing from the page ends the
                    // whole screen.
                    back();
                }
            }
        });
    }

    /**
     * Passes no extra entries, so the reply carries only the values from CommonParams.
     */
    private void replyCommonParams(LGJsBridge bridge, JsMessage message) {
        sendJsReply(bridge, message, null);
    }

    private void sendJsReply(LGJsBridge bridge, JsMessage message, Map<String, Object> params) {
        // The incoming message object is reused as the reply, and its request params are
        // discarded. Caller entries are written first and CommonParams second, so a common
        // parameter overwrites a caller entry with the same key; putOpt skips any null key or
        // value.
        message.params = new JSONObject();
        try {
            message.action = REPLY_PREFIX + message.action;
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    message.params.putOpt(entry.getKey(), entry.getValue());
                }
            }
            Map<String, String> map = CommonParams.getParams();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                message.params.putOpt(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent outside the try block, so the page still gets a reply, with whatever params were
        // written, even if a JSONException interrupted the copy.
        bridge.injectJsByModel(webView, message);
    }

    public static void show(String url) {
        new FragmentDialog(newInstance(url)).setCancelable(true).show();
    }

    /**
     * 下载游戏
     */
    private void startDownload(final String downloadUrl, final String packageName) {
        // Without the download component, the URL is handed to an external browser and nothing is
        // bound.
        if (!GameDownloadManager.hasDownloadComponent()) {
            AppLogger.log("start go to browser");
            openInBrowser(getContext(), downloadUrl);
            return;
        }
        // The same URL always yields the same id, for example a hash of -42 gives 42, so repeated
        // taps refer to one download entry.
        final long downloadId = Math.abs(downloadUrl.hashCode());
        GameDownloadInfo downloadInfo = GameDownloadManager.getDownloadInfo(downloadUrl);
        if (downloadInfo != null) {
            DebugLogger.d("downloadStatus: " + downloadInfo.status);
            // A download already in the paused state is left alone and is neither rebound nor
            // restarted.
            if (downloadInfo.status == android.app.DownloadManager.STATUS_PAUSED) {
                return;
            }
        }
        AppLogger.log("start download apk");
        // Binding and auto-install are set up before the permission prompt, so they take effect
        // even if the permission is then denied.
        GameDownloadManager.bind(getActivity(), downloadId, downloadUrl, packageName, "", "", null);
        GameDownloadManager.setAutoInstall(getActivity(), true);
        PermissionFragment.requestPermissions(true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new LGRequestPermissionCallback() {
            @Override
            public void onRequestPermissionResult(List<String> granted, List<String> denied) {
                // A null or empty denied list counts as a grant; the URL is handed to the
                // completion listener before the download starts, so its completion can be
                // recognised.
                if (denied == null || denied.size() <= 0) {
                    downloadListener.addDownloadUrl(downloadUrl);
                    GameDownloadManager.download(getActivity(), downloadId, 0L, 0L, -1L, "", packageName);
                }
            }
        });
    }

    /**
     * Carries the URL in the arguments Bundle, so initArgument can read it back when the fragment
     * is created.
     */
    public static DiversionV2Fragment newInstance(String url) {
        DiversionV2Fragment fragment = new DiversionV2Fragment();

        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for storage read and write permission; once granted, it fetches the image on a
     * background thread, saves it as a PNG in external storage, asks the media scanner to index
     * it, reports the share and shows a toast. Nothing happens if any permission is denied.
     */
    private void saveAndShareImage(final String imagePath, final String packageName) {
        PermissionFragment.requestPermissions(true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new LGRequestPermissionCallback() {
            @Override
            public void onRequestPermissionResult(List<String> granted, List<String> denied) {
                if (denied == null || denied.size() <= 0) {
                    AppLogger.debug("同意读写权限，复制文件到目录");
                    ThreadUtils.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            InputStream inputStream = null;
                            try {
                                URL imgUrl = new URL(imagePath);
                                inputStream = imgUrl.openStream();
                                if (inputStream == null) {
                                    AppLogger.debug("inputStream为空");
                                    return;
                                }
                                // The target is the root of external storage; the directory is
                                // created only if it is missing.
                                File fileDir = new File(Environment.getExternalStorageDirectory().getPath());
                                if (!fileDir.exists()) {
                                    fileDir.mkdir();
                                    AppLogger.debug("fileDir不存在，创建新的文件夹");
                                }
                                String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                // createTempFile inserts a unique number between prefix and
                                // suffix, giving a name like "lg_<date>_<time>_<digits>.png", so
                                // two saves in the same second do not collide.
                                File file = File.createTempFile("lg_" + dateStr + "_", ".png", fileDir);
                                String picturePath = file.getAbsolutePath();
                                AppLogger.debug("picturePath为:" + picturePath);
                                boolean downloadSuccess = FileUtils.writeToFile(inputStream, new File(picturePath), false);
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(file);
                                intent.setData(uri);
                                AppContextHolder.getContext().sendBroadcast(intent);//这个广播的目的就是更新图库
                                // The share is reported only when the bytes were written
                                // successfully; a failed write only shows the failure toast.
                                if (downloadSuccess) {
                                    CrossDiversionV2EventReporter.reportShare(packageName);
                                    ToastUtils.getInstance().showToast("图片已保存至相册\n快发送给微信好友或朋友圈吧");
                                } else {
                                    ToastUtils.getInstance().showToast("图片保存失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.getInstance().showToast("图片保存失败");
                            } finally {
                                // The stream is closed on every path, and any error while closing
                                // it is ignored.
                                try {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * After the base back handling, the host activity is finished, if the fragment is still
     * attached to one.
     */
    @Override
    protected void back() {
        super.back();
        if (getActivity() != null) getActivity().finish();
    }

    @Override
    protected String getLayoutId() {
        // The layout is looked up by its resource name, and views are found by name in initView.
        return "lg_fragment_diversion_v2";
    }

    @Override
    protected boolean initArgument(Bundle arguments) {
        if (arguments != null) {
            url = arguments.getString(KEY_URL);
        }
        return true;
    }

    @Override
    protected void initData() {
        // Depends on initView having assigned webView and the state views.
        initWebView();
    }

    @Override
    protected void initListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Retrying resets errorShown through showLoading and loads the original url again.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        downloadListener = new DownloadCompletedListener();
        DownloadManager.getInstance().registerDownloadCompletedListener(downloadListener);
    }

    @Override
    protected void initView() {
        browserContainer = (FrameLayout) findViewById("lg_diversion_v2_browser_container");
        webView = (WebView) findViewById("lg_diversion_v2_web_view");
        // A semi-transparent black background: alpha 0x33 is 51 out of 255, about 20 percent
        // opacity.
        webView.setBackgroundColor(Color.parseColor("#33000000"));
        loadErrorLayout = (LinearLayout) findViewById("lg_diversion_v2_load_error");
        closeButton = (ImageView) findViewById("lg_diversion_v2_close");
        reloadButton = (TextView) findViewById("lg_diversion_v2_reload");
        loadingLayout = (LinearLayout) findViewById("lg_diversion_v2_loading_layout");
    }

    @Override
    protected void loadData() {
        showLoading();
        webView.loadUrl(url);
    }

    @Override
    protected boolean isShowStatusBar() {
        return true;
    }

    @Override
    protected boolean isStatusBarDarkMode() {
        return true;
    }

    @Override
    protected boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the completion listener registered in initListener, and destroys the WebView
        // to release its resources.
        super.onDestroy();
        DownloadManager.getInstance().unRegisterDownloadCompletedListener(downloadListener);
        if (webView != null) {
            webView.destroy();
        }
    }
}
