package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports on every connectivity broadcast, so the listener can receive the same value several
 * times in a row.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    private NetworkChangeReceiverListener listener;

    /**
     * Network change receiver, when it detects any change, the listener is called.
     * @param listener listener told whether a network is available.
     */
    public NetworkChangeReceiver(NetworkChangeReceiverListener listener) {
        // Must be non-null; onReceive calls it without a check.
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active. That case is reported as unavailable, as is a network
        // that is not yet connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        listener.networkAvailable(networkInfo != null && networkInfo.isConnected());
    }
}
