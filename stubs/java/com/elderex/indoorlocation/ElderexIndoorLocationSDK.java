// Stand-in for the Elderex indoor-location engine's entry point (closed SDK, not available here).
// It keeps one shared instance, checks and holds the namespace, and hands out its one manager.
package com.elderex.indoorlocation;

import android.content.Context;

public class ElderexIndoorLocationSDK {
    private static ElderexIndoorLocationSDK sharedInstance;

    private final ElderexIndoorLocationManager manager = new ElderexIndoorLocationManager(this);
    String namespace;

    private ElderexIndoorLocationSDK() {
    }

    public static synchronized ElderexIndoorLocationSDK getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ElderexIndoorLocationSDK();
        }
        return sharedInstance;
    }

    public ElderexIndoorLocationManager getIndoorLocationManager() {
        return manager;
    }

    /** An empty namespace is refused through {@code error}; any other is kept and confirmed. */
    public void setNamespace(String namespace, ElderexResultListener listener) {
        if (namespace == null || namespace.trim().isEmpty()) {
            listener.error("namespace is empty");
            return;
        }
        this.namespace = namespace;
        listener.success();
    }
}
