package com.elderex.sdk.implementation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An area's opening hours, as the server sends them: a key per open day ("mon" ... "sun"), each a
 * list of "HH:mm-HH:mm" intervals in the area's time zone, the end excluded ("24:00" ends at
 * midnight). A day without a key is closed; an object without any day key means always open.
 * For example {"mon": ["10:00-22:00"], "sat": ["08:00-12:00", "14:00-24:00"]}.
 */
public class ElderexOpenInterval {

    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** Per Calendar.DAY_OF_WEEK - 1: pairs of minutes since midnight, or null for a closed day. */
    private final List<List<int[]>> days = new ArrayList<>();
    private boolean alwaysOpen = true;
    private String areaRef;
    private ElderexTimezone timezone;

    public ElderexOpenInterval(JSONObject json) throws JSONException {
        for (String day : DAYS) {
            JSONArray intervals = json.optJSONArray(day);
            if (intervals == null) {
                days.add(null);
                continue;
            }
            alwaysOpen = false;
            List<int[]> list = new ArrayList<>();
            for (int i = 0; i < intervals.length(); i++) {
                String[] ends = intervals.getString(i).split("-");
                if (ends.length != 2) {
                    throw new JSONException("Bad interval " + intervals.getString(i) + " for " + day);
                }
                list.add(new int[]{minutes(ends[0]), minutes(ends[1])});
            }
            days.add(list);
        }
    }

    private static int minutes(String hhmm) throws JSONException {
        String[] parts = hhmm.trim().split(":");
        try {
            return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            throw new JSONException("Bad time " + hhmm);
        }
    }

    /** The area type and id, for example "B42"; used in toString. */
    public void setAreaRef(String areaRef) {
        this.areaRef = areaRef;
    }

    public void setTimezone(ElderexTimezone timezone) {
        this.timezone = timezone;
    }

    public boolean isWithinOpenHours(Date date) {
        if (alwaysOpen) {
            return true;
        }
        Calendar c = Calendar.getInstance(timezone != null ? timezone.getTimeZone() : TimeZone.getDefault());
        c.setTime(date);
        List<int[]> intervals = days.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        if (intervals == null) {
            return false;
        }
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (int[] interval : intervals) {
            if (interval[0] <= now && now < interval[1]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(open-hours ").append(areaRef);
        for (int d = 0; d < DAYS.length; d++) {
            if (days.get(d) != null) {
                sb.append(' ').append(DAYS[d]).append(':').append(days.get(d).size());
            }
        }
        return sb.append(alwaysOpen ? " always)" : ")").toString();
    }
}
