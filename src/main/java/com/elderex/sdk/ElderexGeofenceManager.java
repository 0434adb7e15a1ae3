/*
 * Wraps the SDK's GeofenceManager. Start and stop record the wanted state in the SDK preferences
 * and send a start or stop action to ElderexService, which runs the monitoring. Each getInstance
 * call builds a new wrapper that holds only the manager.
 */
package com.elderex.sdk;

import android.content.Intent;

import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.service.ElderexService;

/**
 * The application's handle on geofence monitoring, run by ElderexService like beacon
 * monitoring (see {@link ElderexBeaconManager}).
 */
public class ElderexGeofenceManager {

    /**
     * Set true by start and false by stop, under a key separate from the beacon manager's.
     */
    static final String PREF_WAS_RUNNING = "com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING";
    static final String PREF_AUTO_RESTART = "com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED";

    private final GeofenceManager manager;

    private ElderexGeofenceManager(GeofenceManager manager) {
        this.manager = manager;
    }

    public static ElderexGeofenceManager getInstance(GeofenceManager manager) {
        return new ElderexGeofenceManager(manager);
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    public boolean automaticRestartEnabled() {
        return manager.getBooleanPreference(PREF_AUTO_RESTART, true);
    }

    /** False when monitoring already runs. */
    public boolean start() {
        // When monitoring already runs, a second start returns false without rewriting the
        // preference or sending another intent.
        if (manager.running) {
            return false;
        }
        manager.sdk.preferences.edit().putBoolean(PREF_WAS_RUNNING, true).apply();
        manager.getContext().startService(new Intent(manager.getContext(), ElderexService.class)
                .setAction(ElderexService.ACTION_START_MONITORING_GEOFENCES));
        return true;
    }

    public void stop() {
        // Unlike start, stop has no running check; it always clears the flag and sends the stop
        // action.
        manager.sdk.preferences.edit().putBoolean(PREF_WAS_RUNNING, false).apply();
        manager.getContext().startService(new Intent(manager.getContext(), ElderexService.class)
                .setAction(ElderexService.ACTION_STOP_MONITORING_GEOFENCES));
    }

    /**
     * BeaconService sets itself here only when the SDK returns a geofence manager.
     */
    public void setDelegate(ElderexAreaDelegate delegate) {
        manager.setDelegate(delegate);
    }
}
