package com.elderex.sdk.log;

/**
 * Notification action the user took. The constant names are sent as they are.
 */
public enum LogActionTypeEnum {
    open_url, open_pbk, open_deeplink
}
