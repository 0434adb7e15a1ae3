package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's own identifier (Settings.Secure.ANDROID_ID). It may be null or empty, in which
 * case the SDK makes and keeps a random one.
 */
public final class DeviceIdentifier {

    private static boolean initialized;
    private static String identifier;

    private DeviceIdentifier() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize(Context context) {
        identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        initialized = true;
    }

    public static synchronized String getIdentifier() {
        return identifier;
    }
}
