package com.elderex.sdk.dto;

/**
 * A beacon area: the proximity UUID, and optionally the major and minor, that its beacons
 * advertise. An empty major or minor matches any.
 */
public class BeaconRegion extends Area {
    public String proximity_uid;
    public String major;
    public String minor;
    public String serial_number;
    public String shared_secret;
}
