/*
 * Maps each lowercase ASCII letter to its uppercase partner for display only; the text in the
 * field keeps the case it was typed in.
 */
package com.ss.union.game.sdk.common.ui;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows a typed code upper-cased (the code is sent upper-cased).
 */
public class CodeTransformationMethod extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * The arrays pair by index: LOWER[i] is shown as UPPER[i]. For example, 'q' at index 16 is
     * shown as 'Q'.
     */
    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
