package com.elderex.sdk.log;

/**
 * Kind of area of a logged trigger or action. The constant names are sent as they are.
 */
public enum LogAreaTypeEnum {
    beacon, geofence
}
