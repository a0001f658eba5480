/*
 * CLOSE is the default; only an exact "OPEN" string selects OPEN.
 */
package com.ss.union.game.sdk.core.base.config.ab_config.entity;

public enum ExperimentStatus {
    OPEN,
    CLOSE
}
