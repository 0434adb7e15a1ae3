package com.elderex.sdk.log;

/**
 * What a log entry is about. The constant names are sent as they are.
 */
public enum LogTypeEnum {
    permission, bluetooth_state, trigger
}
