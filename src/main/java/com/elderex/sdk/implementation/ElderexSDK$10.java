package com.elderex.sdk.implementation;

public final class ElderexSDK$10 implements Runnable {

    private ElderexSDK sdk;

    public ElderexSDK$10(ElderexSDK context) {
        this.sdk = context;
    }

    @Override
    public void run() {
        // Requires geofenceManager to exist already; otherwise this throws NullPointerException.
        sdk.geofenceManager.getTracker().start();
    }
}
