package com.elderex.sdk.dto;

/**
 * Application-wide notification limits sent by the SDK's server. Each value is optional and may
 * come as a number or as text.
 */
public class GlobalLimitsResponse {

    /** Maximum number of notifications in a period. */
    public String max_events;

    /** Length of that period. */
    public String max_events_period;

    /** Minimum interval between two notifications, in seconds. */
    public String min_interval;
}
