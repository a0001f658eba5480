/*
 * Checks an activation code and answers through the callback's onSuccess or onFail.
 */
package com.ss.union.game.sdk.core.activation.service.api;

import com.ss.union.game.sdk.core.activation.callback.ActivationVerifyCallback;

public interface IActivationService {
    void verify(String code, ActivationVerifyCallback callback);
}
