package com.elderex.sdk.log;

import com.google.gson.annotations.SerializedName;

/**
 * The details of a log entry. Only the fields set are sent.
 */
public class LogData {

    @SerializedName("type")
    private LogTypeEnum type;
    @SerializedName("permission_type")
    private LogPermissionTypeEnum permissionType;
    @SerializedName("state")
    private LogState state;
    @SerializedName("trigger_event")
    private LogTriggerEventEnum triggerEvent;
    @SerializedName("area_type")
    private LogAreaTypeEnum areaType;
    @SerializedName("beacon_id")
    private String beaconId;
    @SerializedName("geofence_id")
    private String geofenceId;
    @SerializedName("rule_id")
    private String ruleId;
    @SerializedName("action_type")
    private LogActionTypeEnum actionType;

    public LogData() {
    }

    LogData(LogTypeEnum type, LogPermissionTypeEnum permissionType, LogState state) {
        this.type = type;
        this.permissionType = permissionType;
        this.state = state;
    }

    /**
     * Describes a rule triggered by an event in an area; the area id is sent as a beacon id or a
     * geofence id after the area type.
     */
    public void setForTypeTrigger(LogTriggerEventEnum triggerEvent, LogAreaTypeEnum areaType, String areaId) {
        this.triggerEvent = triggerEvent;
        setAreaType(areaType);
        if (areaType == LogAreaTypeEnum.beacon) {
            setBeaconId(areaId);
        } else {
            setGeofenceId(areaId);
        }
    }

    public void setType(LogTypeEnum type) {
        this.type = type;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setActionType(LogActionTypeEnum actionType) {
        this.actionType = actionType;
    }

    public void setAreaType(LogAreaTypeEnum areaType) {
        this.areaType = areaType;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }
}
