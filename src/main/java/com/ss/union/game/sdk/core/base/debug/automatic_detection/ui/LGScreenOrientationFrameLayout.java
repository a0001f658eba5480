/*
 * A frame layout that forwards each configuration change it receives to one optional listener,
 * after the default handling has run; a later call to the setter replaces the earlier listener.
 */
package com.ss.union.game.sdk.core.base.debug.automatic_detection.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that passes its configuration changes (e.g. rotation) to a listener.
 */
public class LGScreenOrientationFrameLayout extends FrameLayout {

    /**
     * While this is null, changes get only the superclass handling.
     */
    private ScreenOrientationListener listener;

    public LGScreenOrientationFrameLayout(Context context) {
        super(context);
    }

    public LGScreenOrientationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreenOrientationListener(ScreenOrientationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The superclass call comes first so the view's own handling of the new configuration is
        // done before the listener sees it.
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public interface ScreenOrientationListener {
        void onConfigurationChanged(Configuration newConfig);
    }
}
