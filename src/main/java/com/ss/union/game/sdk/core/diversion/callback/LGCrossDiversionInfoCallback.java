/*
 * Callback that receives a CrossDiversionInfo result through its single method.
 */
package com.ss.union.game.sdk.core.diversion.callback;

import com.ss.union.game.sdk.core.crossdiversion.entity.CrossDiversionInfo;

public interface LGCrossDiversionInfoCallback {
    void result(CrossDiversionInfo crossDiversionInfo);
}
