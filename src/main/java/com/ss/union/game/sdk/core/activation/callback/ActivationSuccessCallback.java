package com.ss.union.game.sdk.core.activation.callback;

/**
 * Told when an activation code has been accepted.
 */
public interface ActivationSuccessCallback {
    void onSuccess();
}
