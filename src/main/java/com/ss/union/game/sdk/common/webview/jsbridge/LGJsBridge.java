package com.ss.union.game.sdk.common.webview.jsbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.game.sdk.support.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page sends with window.LGJsBridge.postMessage(JSON.stringify({action: "...", params: {...}}));
 * the SDK answers by calling the page's window.onLGJsMessage(message) with a message object.
 */
public class LGJsBridge {

    public static final String INTERFACE_NAME = "LGJsBridge";
    public static final String PAGE_FUNCTION = "onLGJsMessage";

    public void registerJsHandler(WebView webView, JsMessageHandler handler) {
        webView.addJavascriptInterface(new JsInterface(handler), INTERFACE_NAME);
    }

    /**
     * Whether the page now shown is on the host of the page the SDK opened: only that site may
     * download or save files through the bridge.
     */
    public static boolean isPageOnHostOf(WebView webView, String openedUrl) {
        String pageUrl = webView.getUrl();
        return pageUrl != null && TextUtils.equals(Uri.parse(openedUrl).getHost(), Uri.parse(pageUrl).getHost());
    }

    public void injectJsByModel(WebView webView, JsMessage message) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", message.action);
            json.put("params", message.params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        webView.evaluateJavascript("window." + PAGE_FUNCTION + " && window." + PAGE_FUNCTION
                + "(" + json + ")", null);
    }

    /**
     * The object the page sees as window.LGJsBridge.
     */
    public static class JsInterface {

        private final JsMessageHandler handler;

        JsInterface(JsMessageHandler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void postMessage(String json) {
            final JsMessage message = new JsMessage();
            try {
                JSONObject object = new JSONObject(json);
                message.action = object.optString("action");
                message.params = object.optJSONObject("params");
            } catch (JSONException e) {
                return;
            }
            if (message.params == null) {
                message.params = new JSONObject();
            }
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.onJsMessage(message);
                }
            });
        }
    }
}
