package com.elderex.sdk.obfuscated;

import android.app.Service;

import java.lang.ref.WeakReference;

/**
 * Remembers the SDK service that is running, without keeping it alive.
 */
public final class ServiceRegistry {

    private static WeakReference<Service> current = new WeakReference<Service>(null);

    private ServiceRegistry() {
    }

    public static synchronized void register(Service service) {
        current = new WeakReference<Service>(service);
    }
}
