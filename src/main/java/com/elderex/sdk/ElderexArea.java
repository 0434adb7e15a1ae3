package com.elderex.sdk;

/**
 * An area the SDK monitors (a beacon region or a geofence).
 */
public interface ElderexArea {

    String id();

    String name();

    String address();

    String groupId();

    /**
     * Clears the event counters of every rule of this area.
     */
    void resetAllEventsCounters();
}
