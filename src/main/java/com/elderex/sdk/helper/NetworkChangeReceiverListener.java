package com.elderex.sdk.helper;

/**
 * Told by {@link NetworkChangeReceiver} whether a network is available.
 */
public interface NetworkChangeReceiverListener {

    void networkAvailable(boolean connectionIsAvailable);
}
