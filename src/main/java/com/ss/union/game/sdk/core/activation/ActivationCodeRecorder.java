/*
 * Saves the code under one key in the "lg_activation" preferences; each call overwrites the code
 * saved before.
 */
package com.ss.union.game.sdk.core.activation;

import com.ss.union.game.sdk.shared.utils.SpUtils;

/**
 * Keeps the accepted activation code.
 */
public class ActivationCodeRecorder {

    private static final String SP_NAME = "lg_activation";
    private static final String KEY_CODE = "activation_code";

    public static void record(String code) {
        SpUtils.getInstance(SP_NAME).putString(KEY_CODE, code);
    }
}
