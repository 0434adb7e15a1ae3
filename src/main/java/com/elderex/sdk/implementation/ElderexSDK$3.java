package com.elderex.sdk.implementation;

import android.os.Handler;
import android.os.Looper;

import com.elderex.sdk.helper.NetworkChangeReceiverListener;

public final class ElderexSDK$3 implements NetworkChangeReceiverListener {

    final ElderexSDK sdk;

    public ElderexSDK$3(ElderexSDK context) {
        sdk = context;
    }

    @Override
    public void networkAvailable(boolean connectionIsAvailable) {
        if (connectionIsAvailable) {
            // Runs on the main Looper after 1000 ms. Lost connections are ignored.
            new Handler(Looper.getMainLooper()).postDelayed(new ElderexSDK$3$3(this), 1000);
        }
    }
}
