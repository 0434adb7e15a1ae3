/*
 * An entry or exit event for a geofence. It adds no fields, so the base class does all the
 * parcelling and the geofence comes back as the event's area.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;

/**
 * An entry into, or exit from, a geofence, as Play services reported it.
 */
public class ElderexGeofenceEvent extends ElderexEvent {

    public ElderexGeofenceEvent(ElderexGeofence geofence, ElderexRule rule, int eventKind) {
        super(geofence, rule, eventKind);
    }

    protected ElderexGeofenceEvent(Parcel in) {
        super(in);
    }

    /**
     * Android uses this to rebuild the event from a Parcel.
     */
    public static final Creator<ElderexGeofenceEvent> CREATOR = new Creator<ElderexGeofenceEvent>() {
        public ElderexGeofenceEvent createFromParcel(Parcel source) {
            return new ElderexGeofenceEvent(source);
        }

        public ElderexGeofenceEvent[] newArray(int size) {
            return new ElderexGeofenceEvent[size];
        }
    };
}
