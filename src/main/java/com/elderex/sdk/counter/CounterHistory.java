package com.elderex.sdk.counter;

import com.elderex.sdk.dao.DbHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * One counted event of a counter: the counter's key and when it happened. A counter's value is
 * the number of its history rows inside its period; older rows are trimmed. Every query passes its
 * values as arguments.
 */
@DatabaseTable(tableName = "CounterHistory")
public class CounterHistory {

    @DatabaseField(generatedId = true)
    long id;

    @DatabaseField(columnName = "counterKey", index = true)
    String counterKey;

    @DatabaseField(columnName = "time")
    long time;

    CounterHistory() {
    }

    static final class Store {

        private final Dao<CounterHistory, Long> dao;

        Store(DbHelper helper) throws SQLException {
            dao = helper.getDao(CounterHistory.class);
        }

        void add(String key, long time) throws SQLException {
            CounterHistory row = new CounterHistory();
            row.counterKey = key;
            row.time = time;
            dao.create(row);
        }

        /** Rows of the key at or after since (0: all). */
        int count(String key, long since) throws SQLException {
            QueryBuilder<CounterHistory, Long> qb = dao.queryBuilder();
            qb.setCountOf(true);
            qb.where().eq("counterKey", new SelectArg(key)).and().ge("time", new SelectArg(since));
            return (int) dao.countOf(qb.prepare());
        }

        /** The newest row's time, or 0. */
        long newest(String key) throws SQLException {
            List<CounterHistory> rows = newestRows(key, 1);
            return rows.isEmpty() ? 0 : rows.get(0).time;
        }

        /** Drops the rows of the key older than before. */
        int trim(String key, long before) throws SQLException {
            DeleteBuilder<CounterHistory, Long> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("counterKey", new SelectArg(key)).and().lt("time", new SelectArg(before));
            return deleteBuilder.delete();
        }

        /** Drops the n newest rows of the key; returns how many went. */
        int removeNewest(String key, int n) throws SQLException {
            if (n <= 0) {
                return 0;
            }
            List<CounterHistory> rows = newestRows(key, n);
            return rows.isEmpty() ? 0 : dao.delete(rows);
        }

        int removeAll(String key) throws SQLException {
            return trim(key, Long.MAX_VALUE);
        }

        private List<CounterHistory> newestRows(String key, long n) throws SQLException {
            QueryBuilder<CounterHistory, Long> qb = dao.queryBuilder();
            qb.where().eq("counterKey", new SelectArg(key));
            return qb.orderBy("time", false).orderBy("id", false).limit(n).query();
        }
    }

    /** The start of a window of period seconds ending now; 0 (all history) when the period is 0. */
    static long since(int periodSeconds) {
        return periodSeconds > 0 ? System.currentTimeMillis() - periodSeconds * 1000L : 0;
    }
}
