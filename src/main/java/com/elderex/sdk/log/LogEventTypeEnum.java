package com.elderex.sdk.log;

/**
 * Event name of a posted log entry. The constant names are sent as they are.
 */
public enum LogEventTypeEnum {
    log
}
