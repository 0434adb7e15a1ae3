/*
 * Listens for network changes and, each time connectivity becomes available, schedules a
 * ReconnectionTask that reaches the SDK through this listener.
 */
package com.elderex.sdk.implementation;

import android.os.Handler;
import android.os.Looper;

import com.elderex.sdk.helper.NetworkChangeReceiverListener;

public final class ReconnectionListener implements NetworkChangeReceiverListener {

    /**
     * ReconnectionTask and its registration callback reach the SDK through this field.
     */
    final ElderexSDK sdk;

    public ReconnectionListener(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void networkAvailable(boolean connectionIsAvailable) {
        if (connectionIsAvailable) {
            // Runs on the main Looper after 1000 ms. Lost connections are ignored.
            new Handler(Looper.getMainLooper()).postDelayed(new ReconnectionTask(this), 1000);
        }
    }
}
