package com.elderex.sdk.log;

/**
 * State reported in a log entry. The constant names are sent as they are.
 */
public enum LogState {
    granted, denied, on, off
}
