package com.ss.union.game.sdk.core.crossdiversion.entity;

/**
 * What the V1 experiment gives the game: the activity point of its entrance.
 */
public class CrossDiversionInfo {

    private String activityPoint;

    public String getActivityPoint() {
        return activityPoint;
    }

    public void setActivityPoint(String activityPoint) {
        this.activityPoint = activityPoint;
    }
}
