/*
 * Answers whether the device has an active, connected network by asking the system connectivity
 * service on each call. A missing service or no active network both count as not connected.
 */
package com.elderex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class Network {

    private final Context context;

    public Network(Context context) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public boolean networkConnectionIsAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
