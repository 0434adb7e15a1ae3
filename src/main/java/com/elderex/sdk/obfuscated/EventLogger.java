package com.elderex.sdk.obfuscated;

import android.util.Log;

import com.elderex.sdk.implementation.ElderexSDK;

/**
 * Logs the SDK's internal events, such as the start of a rules fetch, to the system log and, when
 * file logging is enabled, to the SDK's debug log file.
 */
public final class EventLogger {

    private static final EventLogger instance = new EventLogger();

    private EventLogger() {
    }

    public static EventLogger getInstance() {
        return instance;
    }

    public void log(String event) {
        Log.d("elderex.EventLogger", event);
        try {
            ElderexSDK.getInstance().writeDebugLog(event);
        } catch (Exception notInitialized) {
            // Only the system log gets events sent before the SDK is initialised.
        }
    }
}
