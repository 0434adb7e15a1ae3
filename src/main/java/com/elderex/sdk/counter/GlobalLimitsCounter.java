package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The application's limits (from limits.json) over the events of every rule under the global
 * counter: at most maxEvents within maxEventsPeriod seconds (0 events: no cap), and at least
 * minInterval milliseconds between two of them. One row, id 1.
 */
@DatabaseTable(tableName = "GlobalLimitsCounter")
public class GlobalLimitsCounter {

    static final String KEY = "GLOBAL";

    @DatabaseField(id = true)
    int id = 1;
    @DatabaseField
    int maxEvents;
    @DatabaseField
    int maxEventsPeriod;
    @DatabaseField
    int minInterval;
    @DatabaseField
    long lastEventTimeMillis;

    public GlobalLimitsCounter() {
    }

    public void setMaxEvents(int maxEvents) { this.maxEvents = maxEvents; }
    public void setMaxEventsPeriod(int seconds) { this.maxEventsPeriod = seconds; }
    public void setMinInterval(int millis) { this.minInterval = millis; }

    /** The maximum number of events; 0 means no global cap. */
    public int getLimit() {
        return maxEvents;
    }
}
