package com.elderex.sdk.counter;

import android.content.Context;

import com.elderex.sdk.dao.DbHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Reads and updates per-rule event counters in the SDK database.
 */
public class EventCounterPersistor {

    private static EventCounterPersistor instance;

    private final Dao<EventCounter, String> dao;
    private final CounterHistory.Store history;
    private final DbHelper helper;

    private EventCounterPersistor(DbHelper helper) throws SQLException {
        this.helper = helper;
        dao = helper.getDao(EventCounter.class);
        history = new CounterHistory.Store(helper);
    }

    public static synchronized EventCounterPersistor getInstance(Context context) throws SQLException {
        DbHelper helper = DbHelper.getHelper(context);
        if (instance == null || instance.helper != helper) {
            instance = new EventCounterPersistor(helper);
        }
        return instance;
    }

    /** The stored counter with the same area, rule and event kind, or null before its first event. */
    public EventCounter findEventCounter(EventCounter c) throws SQLException {
        return dao.queryForId(c.key());
    }

    public void trimOutdatedHistoryElementsOfEventCounter(EventCounter stored) throws SQLException {
        if (stored == null) {
            throw new SQLException("no event counted yet");
        }
        if (stored.period() > 0) {
            history.trim(stored.key(), CounterHistory.since(stored.period()));
        }
    }

    public int getCurrentCounter(EventCounter c) throws SQLException {
        return history.count(c.key(), CounterHistory.since(c.period()));
    }

    public boolean increment(EventCounter c) throws SQLException {
        c.key = c.key();
        dao.createOrUpdate(c);
        history.add(c.key, System.currentTimeMillis());
        return true;
    }

    /** Takes back the last event; returns how many were taken (0 or 1). */
    public int decrement(EventCounter c) throws SQLException {
        return history.removeNewest(c.key(), 1);
    }

    /** Forgets every event; returns how many there were. */
    public int reset(EventCounter c) throws SQLException {
        return history.removeAll(c.key());
    }
}
