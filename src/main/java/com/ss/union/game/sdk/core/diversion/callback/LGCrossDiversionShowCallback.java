package com.ss.union.game.sdk.core.diversion.callback;

/**
 * Answer to a show-entrance request, on the main thread. A failed request answers not active.
 */
public interface LGCrossDiversionShowCallback {
    void onResult(boolean isActive, String url);
}
