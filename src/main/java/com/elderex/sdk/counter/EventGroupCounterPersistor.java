package com.elderex.sdk.counter;

import android.content.Context;

import com.elderex.sdk.dao.DbHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Reads and updates the event counters of area groups in the SDK database.
 */
public class EventGroupCounterPersistor {

    private static EventGroupCounterPersistor instance;

    private final Dao<EventGroupCounter, String> dao;
    private final CounterHistory.Store history;
    private final DbHelper helper;

    private EventGroupCounterPersistor(DbHelper helper) throws SQLException {
        this.helper = helper;
        dao = helper.getDao(EventGroupCounter.class);
        history = new CounterHistory.Store(helper);
    }

    public static synchronized EventGroupCounterPersistor getInstance(Context context) throws SQLException {
        DbHelper helper = DbHelper.getHelper(context);
        if (instance == null || instance.helper != helper) {
            instance = new EventGroupCounterPersistor(helper);
        }
        return instance;
    }

    /** The stored counter of the group and event kind, or null before its first event. */
    public EventGroupCounter findEventGroupCounter(EventGroupCounter c) throws SQLException {
        return dao.queryForId(c.key());
    }

    public void trimOutdatedHistoryElementsOfEventCounter(EventGroupCounter stored) throws SQLException {
        if (stored == null) {
            throw new SQLException("no group event counted yet");
        }
        if (stored.period() > 0) {
            history.trim(stored.key(), CounterHistory.since(stored.period()));
        }
    }

    public int getCurrentCounter(EventGroupCounter c) throws SQLException {
        return history.count(c.key(), CounterHistory.since(c.period()));
    }

    public boolean increment(EventGroupCounter c) throws SQLException {
        c.key = c.key();
        dao.createOrUpdate(c);
        history.add(c.key, System.currentTimeMillis());
        return true;
    }

    /** Takes back the last count events of the group (none for count 0 or -1). */
    public int decrement(EventGroupCounter c, int count) throws SQLException {
        return history.removeNewest(c.key(), count);
    }
}
