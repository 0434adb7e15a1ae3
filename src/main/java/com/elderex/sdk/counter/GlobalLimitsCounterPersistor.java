package com.elderex.sdk.counter;

import android.content.Context;

import com.elderex.sdk.dao.DbHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Reads and updates the application-wide counter in the SDK database. The limits come from the
 * stored row (written when limits.json is fetched); without one there is no global cap.
 */
public class GlobalLimitsCounterPersistor {

    private static GlobalLimitsCounterPersistor instance;

    private final Dao<GlobalLimitsCounter, Integer> dao;
    private final CounterHistory.Store history;
    private final DbHelper helper;

    private GlobalLimitsCounterPersistor(DbHelper helper) throws SQLException {
        this.helper = helper;
        dao = helper.getDao(GlobalLimitsCounter.class);
        history = new CounterHistory.Store(helper);
    }

    public static synchronized GlobalLimitsCounterPersistor getInstance(Context context) throws SQLException {
        DbHelper helper = DbHelper.getHelper(context);
        if (instance == null || instance.helper != helper) {
            instance = new GlobalLimitsCounterPersistor(helper);
        }
        return instance;
    }

    /** The stored limits, or c itself (no limits) when none were fetched. */
    public GlobalLimitsCounter findGlobalLimitsCounter(GlobalLimitsCounter c) throws SQLException {
        GlobalLimitsCounter stored = dao.queryForId(c.id);
        return stored != null ? stored : c;
    }

    public void trimOutdatedHistoryElementsOfEventCounter() throws SQLException {
        GlobalLimitsCounter limits = findGlobalLimitsCounter(new GlobalLimitsCounter());
        if (limits.maxEventsPeriod > 0) {
            history.trim(GlobalLimitsCounter.KEY, CounterHistory.since(limits.maxEventsPeriod));
        }
    }

    public int getCurrentCounter(GlobalLimitsCounter c) throws SQLException {
        return history.count(GlobalLimitsCounter.KEY, CounterHistory.since(findGlobalLimitsCounter(c).maxEventsPeriod));
    }

    /** Counts an event; false, counting nothing, when the last one is less than minInterval ago. */
    public boolean increment(GlobalLimitsCounter c) throws SQLException {
        long now = System.currentTimeMillis();
        GlobalLimitsCounter limits = findGlobalLimitsCounter(c);
        if (limits.minInterval > 0 && now - history.newest(GlobalLimitsCounter.KEY) < limits.minInterval) {
            return false;
        }
        history.add(GlobalLimitsCounter.KEY, now);
        return true;
    }

    /** Takes back the last count events; true when that many were there. */
    public boolean decrement(GlobalLimitsCounter c, int count) throws SQLException {
        return count > 0 && history.removeNewest(GlobalLimitsCounter.KEY, count) == count;
    }

    /** Records the time of the last notified event; 0 clears it. */
    public void setLastEventTimeMillis(GlobalLimitsCounter c, long millis) throws SQLException {
        GlobalLimitsCounter stored = findGlobalLimitsCounter(c);
        stored.lastEventTimeMillis = millis;
        dao.createOrUpdate(stored);
    }
}
