/*
 * A circle given by its center and radius, together with its Play services Geofence.
 */
package com.elderex.sdk;

import com.google.android.gms.location.Geofence;

/**
 * A circular geofence.
 */
public interface ElderexGeofence extends ElderexArea {

    double centerLatitude();

    double centerLongitude();

    double radius();

    Geofence nativeGeofence();
}
