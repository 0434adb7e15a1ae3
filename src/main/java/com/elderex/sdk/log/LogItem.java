package com.elderex.sdk.log;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the SDK's event log, posted to the server by {@link LogPostRequest}.
 */
public class LogItem {

    @SerializedName("event")
    private LogEventTypeEnum event;
    @SerializedName("udid")
    private String udid;
    /** When the entry was made, in milliseconds since the epoch: entries are posted later. */
    @SerializedName("timestamp")
    private long timestamp = System.currentTimeMillis();
    @SerializedName("data")
    private LogData data = new LogData();

    public LogItem() {
    }

    public LogItem(LogTypeEnum type, LogPermissionTypeEnum permissionType, LogState state, String udid) {
        this.event = LogEventTypeEnum.log;
        this.udid = udid;
        this.data = new LogData(type, permissionType, state);
    }

    public LogItem(LogTypeEnum type, LogState state, String udid) {
        this(type, null, state, udid);
    }

    public LogData getData() {
        return data;
    }

    public void setData(LogData data) {
        this.data = data;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setEvent(LogEventTypeEnum event) {
        this.event = event;
    }
}
