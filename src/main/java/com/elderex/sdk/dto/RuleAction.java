package com.elderex.sdk.dto;

import com.google.gson.JsonObject;

/**
 * One rule of an area with its action, as the server sends it in "rules_actions".
 * <ul>
 * <li>trigger: "on_entry" or "on_exit"; priority: numeric text, lower sorts first.</li>
 * <li>min_proximity, max_proximity (beacons): 1 immediate, 2 near, 3 far (split at
 * max_distance_medium_far metres into medium and far), 6 any; a missing maximum means any.</li>
 * <li>latch_time: seconds to wait before applying the rule (0 or missing: at once).</li>
 * <li>min_events / max_events (per rule), min_group_events / max_group_events (per area group),
 * each with a *_period in seconds (0 or missing: no window); under_global_counter (default true)
 * puts the rule under the application's limits.</li>
 * <li>notify_user: the notification, {alertTitle, alertBody, bigIconUrl, ...}; any other key
 * travels to the app in the notification's payload; "actions" lists custom action names.</li>
 * <li>open_url, open_pbk, open_deep_link: what tapping the notification opens;
 * server_notification_url: asked for a decision before notifying. URLs may hold placeholders.</li>
 * </ul>
 */
public class RuleAction {
    public String id;
    public String priority;
    public String trigger;
    public Integer min_proximity;
    public Integer max_proximity;
    public Double max_distance_medium_far;
    public Integer latch_time;
    public Integer min_events;
    public Integer min_events_period;
    public Integer max_events;
    public Integer max_events_period;
    public Integer min_group_events;
    public Integer min_group_events_period;
    public Integer max_group_events;
    public Integer max_group_events_period;
    public Boolean under_global_counter;
    public JsonObject notify_user;
    public String open_url;
    public String open_pbk;
    public String open_deep_link;
    public String server_notification_url;
}
