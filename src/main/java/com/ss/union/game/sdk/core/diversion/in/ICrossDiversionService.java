/*
 * Declares the V1 cross-diversion operations: fetching the experiment info, asking whether an
 * entrance is active with the answer given through LGCrossDiversionShowCallback, and two ways of
 * opening a url in a web view.
 */
package com.ss.union.game.sdk.core.diversion.in;

import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionInfoCallback;
import com.ss.union.game.sdk.core.diversion.callback.LGCrossDiversionShowCallback;

/**
 * The V1 cross-diversion service.
 */
public interface ICrossDiversionService {

    void fetchCrossDiversionInfo(LGCrossDiversionInfoCallback crossDiversionInfoCallback);

    void requestShowEntranceIsActive(boolean showEntrance, LGCrossDiversionShowCallback showCallback);

    void activeShowWebViewWithURL(String url);

    void passiveShowWebViewWithURL(String url);
}
