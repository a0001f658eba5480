package com.ss.union.game.sdk.common.webview.jsbridge;

/**
 * Gets the page's messages on the main thread.
 */
public interface JsMessageHandler {

    void onJsMessage(JsMessage message);
}
