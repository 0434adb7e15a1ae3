package com.elderex.sdk;

import android.content.Intent;

import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.service.ElderexService;

/**
 * The application's handle on beacon monitoring. Monitoring runs in ElderexService: start() asks
 * the service to start it and remembers that it runs, so the service restarts it after the task
 * is removed (unless automatic restart is disabled).
 */
public class ElderexBeaconManager {

    static final String PREF_WAS_RUNNING = "com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING";
    static final String PREF_AUTO_RESTART = "com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED";
    static final String PREF_AUTO_USER_NOTIFICATION = "com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED";

    private final BeaconManager manager;

    private ElderexBeaconManager(BeaconManager manager) {
        this.manager = manager;
    }

    public static ElderexBeaconManager getInstance(BeaconManager manager) {
        return new ElderexBeaconManager(manager);
    }

    public boolean automaticRestartEnabled() {
        return manager.getBooleanPreference(PREF_AUTO_RESTART, true);
    }

    /** False when monitoring already runs. */
    public boolean start() {
        if (manager.running) {
            return false;
        }
        manager.sdk.preferences.edit().putBoolean(PREF_WAS_RUNNING, true).apply();
        manager.getContext().startService(new Intent(manager.getContext(), ElderexService.class)
                .setAction(ElderexService.ACTION_START_MONITORING_BEACONS));
        return true;
    }

    public void stop() {
        manager.sdk.preferences.edit().putBoolean(PREF_WAS_RUNNING, false).apply();
        manager.getContext().startService(new Intent(manager.getContext(), ElderexService.class)
                .setAction(ElderexService.ACTION_STOP_MONITORING_BEACONS));
    }

    /** The delegate that may veto notifications, receives custom actions and, with automatic sending off, the notifications. */
    public void setDelegate(ElderexAreaDelegate delegate) {
        manager.setDelegate(delegate);
    }

    /**
     * On (the default), the SDK posts the rules' notifications itself; off, they go to the
     * delegate's notifyUserForEvent. The setting is shared by beacons and geofences.
     */
    public void setAutomaticUserNotificationSendingEnabled(boolean enabled) {
        manager.sdk.preferences.edit().putBoolean(PREF_AUTO_USER_NOTIFICATION, enabled).apply();
    }
}
