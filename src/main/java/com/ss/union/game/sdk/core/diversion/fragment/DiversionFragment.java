/*
 * Shows a web page in a dialog fragment and lets that page talk to the SDK through a JS bridge.
 * The page can ask for the SDK's common parameters, ask to close the dialog, or ask to install a
 * game. Install requests become an in-app download when a download component exists, or open a
 * system browser otherwise. Visibility of the loading, error and web layers is switched by three
 * show methods and the shared errorShown flag, driven by the WebViewClient callbacks.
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
import com.ss.union.game.sdk.support.params.CommonParams;
import com.ss.union.game.sdk.core.base.init.callback.LGRequestPermissionCallback;
import com.ss.union.game.sdk.core.download.listener.DownloadCompletedListener;
import com.ss.union.game.sdk.core.init.fragment.PermissionFragment;
import com.ss.union.game.sdk.core.log.AppLogger;
import com.ss.union.game.sdk.support.util.ToastUtils;
import com.ss.union.game.sdk.support.util.log.DebugLogger;
import com.ss.union.game.sdk.support.webview.WebViewConfigurator;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiversionFragment extends BaseFragment {

    private WebView webView;
    private ImageView closeButton;
    private TextView reloadButton;
    private FrameLayout browserContainer;
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;
    private String url;

    /**
     * Set by showError and cleared by showLoading, so a page that finishes after a failure keeps
     * the error layer visible.
     */
    private boolean errorShown;

    /**
     * Created in initListener and unregistered in onDestroy; startDownload's permission callback
     * relies on it already existing.
     */
    private DownloadCompletedListener downloadListener;

    /**
     * Prepended to an incoming action name to form the reply action, e.g. "GET_COMMON_PARAMS"
     * becomes "__REPLY__GET_COMMON_PARAMS".
     */
    private static final String REPLY_PREFIX = "__REPLY__";
    private static final String ACTION_OPEN_GAME = "OPEN_GAME";
    private static final String ACTION_CLOSE_WEBVIEW = "CLOSE_WEBVIEW";
    private static final String ACTION_GET_COMMON_PARAMS = "GET_COMMON_PARAMS";

    private static final String KEY_URL = "key_url";

    private class DiversionWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The web view is revealed only on a full load with no error, so an error screen set
            // during loading is not hidden again.
            if (!errorShown && view.getProgress() == 100) {
                showWebView();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On API 23 and above the WebResourceRequest overload below reports errors, so this
            // legacy callback returns early to avoid acting twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            showError();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load rather than continuing it.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // Returning true stops the WebView from loading any URL whose scheme does not start
            // with "http", such as custom app schemes; http and https pages load in place.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                result = true;
            }
            return result;
        }

        @TargetApi(value = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a main-frame failure switches to the error layer; failed sub-resources such as
            // images are ignored.
            if (request.isForMainFrame()) {
                showError();
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        WebViewConfigurator.from(getActivity())
                .setEnabled(true)
                .apply(webView);
        WebSettings webSettings = webView.getSettings();
        // This switch is static and process-wide; remote debugging is on only when the host app is
        // built debuggable.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content instead of blocking all
            // of it.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the default user agent so the loaded page can tell it is
        // running inside this SDK.
        webView.getSettings().setUserAgentString(userAgent + ";/android_ohayoo_sdk");
        webView.setWebViewClient(new DiversionWebViewClient());
        webView.setWebChromeClient(new DiversionWebChromeClient());
        registerJsBridge(webView);
    }

    private class DiversionWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 加载进度回调
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * Called at the start of every load, including reloads, so it also clears errorShown.
     */
    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        errorShown = false;
    }

    private void showError() {
        errorLayout.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        errorShown = true;
    }

    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        // The close button is hidden once the page shows, so closing from then on goes through
        // CLOSE_WEBVIEW or the back key.
        closeButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void openInBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Checking resolveActivity first avoids an ActivityNotFoundException when no app can open
        // the URL; a toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            ToastUtils.getInstance().showToast("启动浏览器失败");
        }
    }

    private void registerJsBridge(WebView webView) {
        LGJsBridge bridge = new LGJsBridge();
        bridge.registerJsHandler(webView, new JsMessageHandler() {

            @Override
            public void onJsMessage(JsMessage jsMessage) {
                if (ACTION_GET_COMMON_PARAMS.equals(jsMessage.action)) {
                    replyCommonParams(bridge, jsMessage);
                } else if (ACTION_OPEN_GAME.equals(jsMessage.action)) {
                    String downloadUrl = jsMessage.params.optString("download_url");
                    String packageName = jsMessage.params.optString("package");
                    // A download starts only when the URL uses http or https and
                    // LGJsBridge.isPageOnHostOf accepts the current page against the fragment's
                    // loaded url; other requests are silently ignored.
                    if (URLUtil.isNetworkUrl(downloadUrl) && LGJsBridge.isPageOnHostOf(webView, url)) {
                        startDownload(downloadUrl, packageName);
                    }
                } else if (ACTION_CLOSE_WEBVIEW.equals(jsMessage.action)) {
                    back();
                }
            }
        });
    }

    private void replyCommonParams(LGJsBridge bridge, JsMessage jsMessage) {
        replyWithParams(bridge, jsMessage, null);
    }

    private void replyWithParams(LGJsBridge bridge, JsMessage jsMessage, Map<String, Object> params) {
        // The incoming message object is reused as the reply: its params are replaced and its
        // action renamed, then it is sent back through the bridge.
        jsMessage.params = new JSONObject();
        try {
            jsMessage.action = REPLY_PREFIX + jsMessage.action;
            // Caller entries are written first, so a common parameter with the same key overwrites
            // them; putOpt skips null keys and values.
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    jsMessage.params.putOpt(entry.getKey(), entry.getValue());
                }
            }
            Map<String, String> map = CommonParams.getParams();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                jsMessage.params.putOpt(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bridge.injectJsByModel(webView, jsMessage);
    }

    public static void showDiversion(String url) {
        // Public entry point: wraps a new fragment carrying the url in a dialog that the user can
        // cancel.
        FragmentDialog dialog = new FragmentDialog(createWithUrl(url))
                .setCancelable(true);
        dialog.show();
    }

    private void startDownload(String url, String packageName) {
        if (GameDownloadManager.hasDownloadComponent()) {
            // The id is derived from the URL hash, so the same URL always maps to the same
            // download id across calls.
            long downloadId = Math.abs(url.hashCode());
            GameDownloadInfo downloadInfo = GameDownloadManager.getDownloadInfo(url);
            if (downloadInfo != null) {
                DebugLogger.d("downloadStatus: " + downloadInfo.status);
                // A download for this URL that is already paused is left alone; any other or
                // unknown status goes on to bind and start again.
                if (downloadInfo.status == android.app.DownloadManager.STATUS_PAUSED) {
                    return;
                }
            }
            AppLogger.log("start download apk");
            GameDownloadManager.bind(getActivity(), downloadId, url, packageName, "", "", null);
            GameDownloadManager.setAutoInstall(getActivity(), true);
            // The download itself only begins after storage permission is granted; if any
            // permission fails, the URL is bound but never downloaded.
            PermissionFragment.requestPermissions(true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new LGRequestPermissionCallback() {
                @Override
                public void onRequestPermissionResult(List<String> succeedList, List<String> failedList) {
                    if (failedList == null || failedList.size() <= 0) {
                        downloadListener.addDownloadUrl(url);
                        GameDownloadManager.download(getActivity(), downloadId, 0, 0, -1, "", packageName);
                    }
                }
            });
        } else {
            AppLogger.log("start go to browser");
            // Without a download component the install URL is handed to an external browser via a
            // chooser.
            openInBrowser(getContext(), url);
        }
    }

    private static DiversionFragment createWithUrl(String url) {
        DiversionFragment fragment = new DiversionFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void back() {
        super.back();
    }

    @Override
    protected String getLayoutId() {
        return "lg_fragment_diversion";
    }

    @Override
    protected boolean initArgument(Bundle arguments) {
        if (arguments != null) {
            url = arguments.getString(KEY_URL);
        }
        // Always returns true, even with no arguments, in which case url stays null.
        return true;
    }

    @Override
    protected void initData() {
        // Configures the web view and registers the JS bridge; this uses webView, so initView must
        // have run first.
        setupWebView();
    }

    @Override
    protected void initListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading goes through loadData, which resets the error state before loading the
                // same url again.
                loadData();
            }
        });
        downloadListener = new DownloadCompletedListener();
        // The listener is registered here and must be removed in onDestroy to stop the manager
        // holding this fragment.
        DownloadManager.getInstance().registerDownloadCompletedListener(downloadListener);
    }

    @Override
    protected void initView() {
        browserContainer = (FrameLayout) findViewById("lg_diversion_browser_container");
        // Pads the browser container so content sits below the status bar, which isShowStatusBar
        // keeps visible.
        fitStatusBar(browserContainer);
        webView = (WebView) findViewById("lg_diversion_web_view");
        //page dim
        webView.setBackgroundColor(Color.parseColor("#33000000"));
        errorLayout = (LinearLayout) findViewById("lg_diversion_load_error");
        closeButton = (ImageView) findViewById("lg_diversion_close");
        reloadButton = (TextView) findViewById("lg_diversion_reload");
        loadingLayout = (LinearLayout) findViewById("lg_diversion_loading_layout");
    }

    @Override
    protected void loadData() {
        showLoading();
        webView.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        // Walks back through the page's own history first; returning false lets the caller close
        // the dialog.
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before destroying the web view so no download callback reaches a torn-down
        // fragment.
        DownloadManager.getInstance().unRegisterDownloadCompletedListener(downloadListener);
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected boolean isShowStatusBar() {
        return true;
    }

    @Override
    protected boolean isStatusBarDarkMode() {
        // Status bar icons are drawn in dark mode over the page's top area.
        return true;
    }
}
