package com.elderex.sdk.implementation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * An area's time zone, as the server sends it: {"name": "Asia/Hong_Kong"} (a tz database id), or
 * {"utc_offset": 28800} (seconds east of UTC). Opening hours are read in this zone.
 */
public class ElderexTimezone {

    private final TimeZone timeZone;

    public ElderexTimezone(JSONObject json) throws JSONException {
        if (json.has("name")) {
            timeZone = TimeZone.getTimeZone(json.getString("name"));
        } else if (json.has("utc_offset")) {
            timeZone = new SimpleTimeZone(json.getInt("utc_offset") * 1000, "UTC" + json.getInt("utc_offset"));
        } else {
            timeZone = TimeZone.getDefault();
        }
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public String toString() {
        return timeZone.getID();
    }
}
