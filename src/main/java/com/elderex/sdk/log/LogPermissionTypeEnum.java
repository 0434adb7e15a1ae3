package com.elderex.sdk.log;

/**
 * Permission whose change is logged. The constant names are sent as they are.
 */
public enum LogPermissionTypeEnum {
    permission_notifications, permission_location
}
