package com.ss.union.game.sdk.common.webview.jsbridge;

import org.json.JSONObject;

/**
 * One message between the page and the SDK: {"action":"...","params":{...}}.
 */
public class JsMessage {

    public String action;

    public JSONObject params;
}
