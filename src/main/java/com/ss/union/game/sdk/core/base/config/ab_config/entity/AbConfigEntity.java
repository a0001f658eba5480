package com.ss.union.game.sdk.core.base.config.ab_config.entity;

import org.json.JSONObject;

/**
 * One experiment of the AB config; the JSON keys are the field names.
 */
public class AbConfigEntity {
    public ExperimentStatus status = ExperimentStatus.CLOSE;
    public Group group_name;
    public JSONObject config;
    public String diversion_group_name;
    public String activity_point;
}
