/*
 * Starts the tracker of the SDK's geofence manager; sdk.geofenceManager must already be set, or
 * run throws NullPointerException.
 */
package com.elderex.sdk.implementation;

public final class GeofenceTrackerStartTask implements Runnable {

    private ElderexSDK sdk;

    public GeofenceTrackerStartTask(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        sdk.geofenceManager.getTracker().start();
    }
}
