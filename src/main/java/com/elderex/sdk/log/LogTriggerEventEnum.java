package com.elderex.sdk.log;

/**
 * Event that triggered a logged rule. The constant names are sent as they are.
 */
public enum LogTriggerEventEnum {
    on_entry, on_exit
}
