/*
 * Collects WebView settings in a builder and applies them in one step; the only setting is the
 * JavaScript flag, off unless setEnabled(true) is called.
 */
package com.ss.union.game.sdk.support.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * Sets up a WebView's settings: WebViewConfigurator.from(context).setEnabled(true).apply(webView).
 */
public class WebViewConfigurator {

    private boolean javaScriptEnabled;

    /**
     * Each call builds a new configurator, so settings do not carry over between uses.
     */
    public static WebViewConfigurator from(Context context) {
        return new WebViewConfigurator();
    }

    /**
     * Turns JavaScript on or off.
     */
    public WebViewConfigurator setEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
        return this;
    }

    public void apply(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
    }
}
