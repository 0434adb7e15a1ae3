package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The events of one event kind counted across every area of a group (the area and rule that
 * counted last are kept for reference), within the longer of the rule's two group periods.
 */
@DatabaseTable(tableName = "EventGroupCounter")
public class EventGroupCounter {

    @DatabaseField(id = true, columnName = "key")
    String key;
    @DatabaseField
    public String groupId;
    @DatabaseField
    String areaId;
    @DatabaseField
    String areaType;
    @DatabaseField
    int eventKind;
    @DatabaseField
    String ruleId;
    @DatabaseField
    int minimumGroupEventCount;
    @DatabaseField
    int maximumGroupEventCount;
    @DatabaseField
    int minimumGroupEventsPeriod;
    @DatabaseField
    int maximumGroupEventsPeriod;

    public EventGroupCounter() {
    }

    public void setAreaId(String areaId) { this.areaId = areaId; }
    public void setAreaType(String areaType) { this.areaType = areaType; }
    public void setEventKind(int eventKind) { this.eventKind = eventKind; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public void setMinimumGroupEventCount(int count) { this.minimumGroupEventCount = count; }
    public void setMaximumGroupEventCount(int count) { this.maximumGroupEventCount = count; }
    public void setMinimumGroupEventsPeriod(int seconds) { this.minimumGroupEventsPeriod = seconds; }
    public void setMaximumGroupEventsPeriod(int seconds) { this.maximumGroupEventsPeriod = seconds; }

    String key() {
        return "G:" + groupId + ":" + eventKind;
    }

    int period() {
        return Math.max(minimumGroupEventsPeriod, maximumGroupEventsPeriod);
    }
}
