/*
 * Holds the thresholds of one rule's counter, keyed by key(), which EventCounterPersistor uses
 * both as the row id and as the key of its history rows.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The events one rule of one area counted for one event kind, within the longer of the rule's two
 * periods (seconds; 0 keeps every event until the counters are reset).
 */
@DatabaseTable(tableName = "EventCounter")
public class EventCounter {

    @DatabaseField(id = true, columnName = "key")
    String key;
    @DatabaseField
    String areaId;
    @DatabaseField
    String areaType;
    @DatabaseField
    int eventKind;
    @DatabaseField
    String ruleId;
    @DatabaseField
    int minimumEventCount;
    @DatabaseField
    int maximumEventCount;
    @DatabaseField
    int minimumEventsPeriod;
    @DatabaseField
    int maximumEventsPeriod;

    public EventCounter() {
    }

    public void setAreaId(String areaId) { this.areaId = areaId; }
    public void setAreaType(String areaType) { this.areaType = areaType; }
    public void setEventKind(int eventKind) { this.eventKind = eventKind; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public void setMinimumEventCount(int count) { this.minimumEventCount = count; }
    public void setMaximumEventCount(int count) { this.maximumEventCount = count; }
    public void setMinimumEventsPeriod(int seconds) { this.minimumEventsPeriod = seconds; }
    public void setMaximumEventsPeriod(int seconds) { this.maximumEventsPeriod = seconds; }

    String key() {
        // areaType and areaId are joined with no separator, so type T, area 42, rule 7 and kind 1
        // give E:T42:7:1.
        return "E:" + areaType + areaId + ":" + ruleId + ":" + eventKind;
    }

    int period() {
        // The longer period sets how far back history is counted and trimmed: 60 and 3600 give
        // 3600, while both 0 give 0, so CounterHistory.since counts everything and the persistor
        // skips trimming.
        return Math.max(minimumEventsPeriod, maximumEventsPeriod);
    }
}
