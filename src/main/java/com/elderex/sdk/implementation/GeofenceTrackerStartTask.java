package com.elderex.sdk.implementation;

public final class GeofenceTrackerStartTask implements Runnable {

    private ElderexSDK sdk;

    public GeofenceTrackerStartTask(ElderexSDK context) {
        this.sdk = context;
    }

    @Override
    public void run() {
        // Requires geofenceManager to exist already; otherwise this throws NullPointerException.
        sdk.geofenceManager.getTracker().start();
    }
}
