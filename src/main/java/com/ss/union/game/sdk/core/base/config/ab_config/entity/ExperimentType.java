package com.ss.union.game.sdk.core.base.config.ab_config.entity;

/**
 * The names are the keys of the AB config the backend sends.
 */
public enum ExperimentType {
    CROSS_DIVERSION_EXPERIMENT,
    CROSS_DIVERSION_V2_EXPERIMENT
}
