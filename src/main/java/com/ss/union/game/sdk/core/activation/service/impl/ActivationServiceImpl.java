/*
 * On the shared executor it posts {"code": code} to the verify path and reads "code" and "message"
 * from the JSON reply. It then switches to the main thread and calls exactly one of the callback's
 * two methods. Transport and parsing errors become a CODE_NO_ANSWER failure instead of being
 * thrown to the caller.
 */
package com.ss.union.game.sdk.core.activation.service.impl;

import com.ss.union.game.sdk.core.activation.callback.ActivationVerifyCallback;
import com.ss.union.game.sdk.core.activation.service.api.IActivationService;
import com.ss.union.game.sdk.support.util.HttpUtils;
import com.ss.union.game.sdk.support.util.ThreadUtils;

import org.json.JSONObject;

/**
 * Posts the code to the backend; code 0 is success, any other code a failure as given.
 */
public class ActivationServiceImpl implements IActivationService {

    private static final String PATH = "/sdk/activation/verify";

    /**
     * Failure code when the backend gives no answer.
     */
    public static final int CODE_NO_ANSWER = -1;

    @Override
    public void verify(final String code, final ActivationVerifyCallback callback) {
        // The network call runs off the calling thread, so verify returns at once.
        ThreadUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                int resultCode;
                String message;
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", code);
                    JSONObject reply = HttpUtils.postJson(PATH, body);
                    // A reply without "code" counts as CODE_NO_ANSWER, and so as a failure.
                    resultCode = reply.optInt("code", CODE_NO_ANSWER);
                    message = reply.optString("message");
                } catch (Exception e) {
                    // Any exception, including a null reply, gives CODE_NO_ANSWER with the
                    // exception's text as the message.
                    resultCode = CODE_NO_ANSWER;
                    message = String.valueOf(e);
                }
                // Final copies are needed because resultCode and message are assigned in both try
                // and catch, so the inner Runnable cannot capture them directly.
                final int answerCode = resultCode;
                final String answerMessage = message;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (answerCode == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onFail(answerCode, answerMessage);
                        }
                    }
                });
            }
        });
    }
}
