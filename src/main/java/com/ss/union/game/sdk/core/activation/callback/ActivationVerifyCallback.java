package com.ss.union.game.sdk.core.activation.callback;

/**
 * Answer of a code check, on the main thread.
 */
public interface ActivationVerifyCallback {
    void onSuccess();

    void onFail(int code, String message);
}
