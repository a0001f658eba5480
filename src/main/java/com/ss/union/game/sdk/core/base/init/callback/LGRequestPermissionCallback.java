/*
 * Callback that receives the requested permissions split into granted and denied lists.
 */
package com.ss.union.game.sdk.core.base.init.callback;

import java.util.List;

public interface LGRequestPermissionCallback {

    void onRequestPermissionResult(List<String> granted, List<String> denied);
}
