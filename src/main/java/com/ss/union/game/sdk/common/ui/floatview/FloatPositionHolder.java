package com.ss.union.game.sdk.common.ui.floatview;

/**
 * Keeps a float view's position between shows.
 */
public interface FloatPositionHolder {
    int getX();

    int getY();

    void setX(int x);

    void setY(int y);
}
