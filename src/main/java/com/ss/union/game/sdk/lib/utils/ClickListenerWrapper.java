/*
 * Forwards each click, with its view, unchanged to the listener given at construction, which
 * cannot be replaced later.
 */
package com.ss.union.game.sdk.lib.utils;

import android.view.View;

public class ClickListenerWrapper implements View.OnClickListener {

    private final View.OnClickListener listener;

    public ClickListenerWrapper(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
}
