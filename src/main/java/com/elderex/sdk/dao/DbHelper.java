/*
 * Keeps the SDK's database of fetched beacon regions, geofences and their rules, plus the event
 * counters and their shared history, through OrmLite. getHelper hands out one instance per
 * application context, which the counter persistors compare by identity. saveAreas replaces one
 * area type inside a transaction, loadAreas reads it back, and both relink each rule to its area.
 */
package com.elderex.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elderex.sdk.counter.CounterHistory;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK's database: the areas and rules last fetched, and the event counters with their history.
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "elderex.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * onCreate and onUpgrade both walk this array, so a table added here is created on install and
     * dropped and recreated on upgrade.
     */
    private static final Class<?>[] TABLES = {ElderexBeaconRegion.class, ElderexGeofence.class, ElderexRule.class,
            EventCounter.class, EventGroupCounter.class, GlobalLimitsCounter.class, CounterHistory.class};

    private static DbHelper shared;

    private final Context context;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** The helper the SDK's own stores share (one per application context). */
    public static synchronized DbHelper getHelper(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The cached helper is replaced whenever the application context differs by reference, so
        // persistors holding the old helper see a new instance and rebuild their DAOs.
        if (shared == null || shared.context != app) {
            shared = new DbHelper(app);
        }
        return shared;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is rethrown as Android's
            // unchecked one with the cause kept.
            throw new android.database.SQLException("Cannot create the Elderex tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors while dropping, so a table that does not exist yet
                // does not stop the upgrade; every row, counters included, is lost.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new android.database.SQLException("Cannot drop the Elderex tables", e);
        }
        onCreate(database, connectionSource);
    }

    /** Stores the application's limits (one row). */
    public void saveGlobalLimitsCounter(GlobalLimitsCounter counter) throws SQLException {
        Dao<GlobalLimitsCounter, Integer> dao = getDao(GlobalLimitsCounter.class);
        dao.createOrUpdate(counter);
    }

    /** Replaces the stored areas of this type, and their rules, with these. */
    @SuppressWarnings("unchecked")
    public void saveAreas(final Class<? extends ElderexArea> type, final List<? extends ElderexArea> areas) throws SQLException {
        final Dao<ElderexArea, String> areaDao = getDao((Class<ElderexArea>) type);
        final Dao<ElderexRule, Integer> ruleDao = getDao(ElderexRule.class);
        // A rule points to its area through either a beacon or a geofence column, so deleting
        // rules where this column is not null removes only the rules of this area type.
        final String ruleColumn = type == ElderexBeaconRegion.class ? "beacon" : "geofence";
        // Deleting and inserting run in one transaction, so if any create fails, the old areas and
        // rules stay in place.
        TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DeleteBuilder<ElderexRule, Integer> rules = ruleDao.deleteBuilder();
                rules.where().isNotNull(ruleColumn);
                rules.delete();
                TableUtils.clearTable(getConnectionSource(), type);
                for (ElderexArea area : areas) {
                    areaDao.create(area);
                    for (ElderexRule rule : area.mRules) {
                        // The rule's area is set before the rule is created, so its stored row
                        // links to the area just written.
                        rule.setArea(area);
                        ruleDao.create(rule);
                    }
                }
                return null;
            }
        });
    }

    /** The stored areas of this type, each with its rules linked back to it. */
    @SuppressWarnings("unchecked")
    public List<ElderexArea> loadAreas(Class<? extends ElderexArea> type) throws SQLException {
        Dao<ElderexArea, String> areaDao = getDao((Class<ElderexArea>) type);
        List<ElderexArea> areas = new ArrayList<>(areaDao.queryForAll());
        for (ElderexArea area : areas) {
            // Links each rule back to its owning area object, as saveAreas does before storing.
            for (ElderexRule rule : area.mRules) {
                rule.setArea(area);
            }
        }
        return areas;
    }
}
