package com.elderex.sdk.dto;

/**
 * A circular area: centre in degrees, radius in kilometres.
 */
public class Geofence extends Area {
    public Double lat;
    public Double lng;
    public Double radius;
}
