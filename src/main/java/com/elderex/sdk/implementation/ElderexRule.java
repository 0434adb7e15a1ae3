package com.elderex.sdk.implementation;

import com.elderex.sdk.dto.RuleAction;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A rule of an area, stored as a row of its own that points back to its beacon region or its
 * geofence. The server's rule (dto.RuleAction) is kept whole as JSON text and read through three
 * views: the antecedant (when the rule applies), the action (what the notification holds) and the
 * event configuration (which event kind it reacts to).
 */
@DatabaseTable(tableName = "ElderexRule")
public class ElderexRule implements Serializable {

    private static final long serialVersionUID = 1;

    private static final Gson GSON = new Gson();

    @DatabaseField(generatedId = true, columnName = "rowId")
    int rowId;

    @DatabaseField(columnName = "id")
    String mId;

    @DatabaseField(foreign = true, columnName = "beacon", canBeNull = true)
    ElderexBeaconRegion mBeacon;

    @DatabaseField(foreign = true, columnName = "geofence", canBeNull = true)
    ElderexGeofence mGeofence;

    @DatabaseField(columnName = "data", dataType = DataType.LONG_STRING)
    String mData;

    private transient RuleAction rule;

    /** For ORMLite. */
    ElderexRule() {
    }

    public ElderexRule(RuleAction r) {
        rule = r;
        mId = r.id;
        mData = GSON.toJson(r);
    }

    /** Rebuilds a rule from its id and stored JSON (a parcelled event carries both). */
    ElderexRule(String id, String data) {
        mId = id;
        mData = data;
    }

    private RuleAction ruleAction() {
        if (rule == null) {
            rule = mData == null ? null : GSON.fromJson(mData, RuleAction.class);
            if (rule == null) {
                rule = new RuleAction();
            }
        }
        return rule;
    }

    public String id() {
        return mId;
    }

    String json() {
        return mData;
    }

    /** The owning area: the beacon region, else the geofence. */
    public ElderexArea area() {
        return mBeacon != null ? mBeacon : mGeofence;
    }

    public ElderexBeaconRegion beacon() {
        return mBeacon;
    }

    public ElderexGeofence geofence() {
        return mGeofence;
    }

    /** Links the rule to its owning area (before saving, and after loading or unparcelling). */
    public void setArea(ElderexArea area) {
        mBeacon = area instanceof ElderexBeaconRegion ? (ElderexBeaconRegion) area : null;
        mGeofence = area instanceof ElderexGeofence ? (ElderexGeofence) area : null;
    }

    public Antecedant antecedant() {
        return new Antecedant(ruleAction());
    }

    /** The same view as antecedant(); the rule checks use both names. */
    public Antecedant internalAntecedant() {
        return antecedant();
    }

    public Action action() {
        return new Action(ruleAction());
    }

    /** The same view as action(). */
    public Action internalAction() {
        return action();
    }

    public EventConfiguration eventConfiguration() {
        return new EventConfiguration(antecedant());
    }

    private static int value(Integer i, int def) {
        return i == null ? def : i.intValue();
    }

    @Override
    public String toString() {
        return String.format("(rule (id \"%s\") %s)", mId, mData);
    }

    /** When the rule applies. */
    public static final class Antecedant {

        private final RuleAction r;

        Antecedant(RuleAction r) {
            this.r = r;
        }

        /** 1 for on_entry, 2 for on_exit, -1 otherwise. */
        public int eventKind() {
            String t = trigger();
            return "on_entry".equalsIgnoreCase(t) ? 1 : "on_exit".equalsIgnoreCase(t) ? 2 : -1;
        }

        public String trigger() {
            return r.trigger == null ? "" : r.trigger;
        }

        public String priority() {
            return r.priority == null ? "0" : r.priority;
        }

        public int minimumProximity() {
            return value(r.min_proximity, 1);
        }

        /** 6 (any) when the rule sets none. */
        public int maximumProximity() {
            return value(r.max_proximity, 6);
        }

        public boolean hasNoMaximumProximity() {
            return r.max_proximity == null;
        }

        /** Negative when unset: the beacon configuration's max_distance_medium_far applies. */
        public double maxDistanceMediumFar() {
            return r.max_distance_medium_far == null ? -1.0 : r.max_distance_medium_far.doubleValue();
        }

        public Integer latchTime() {
            return r.latch_time;
        }

        public int minimumEventCount() { return value(r.min_events, 0); }
        public int maximumEventCount() { return value(r.max_events, 0); }
        public int minimumEventsPeriod() { return value(r.min_events_period, 0); }
        public int maximumEventsPeriod() { return value(r.max_events_period, 0); }
        public boolean hasNoMinimumEventCount() { return r.min_events == null; }
        public boolean hasNoMaximumEventCount() { return r.max_events == null; }

        public int minimumGroupEventCount() { return value(r.min_group_events, 0); }
        public int maximumGroupEventCount() { return value(r.max_group_events, 0); }
        public int minimumGroupEventsPeriod() { return value(r.min_group_events_period, 0); }
        public int maximumGroupEventsPeriod() { return value(r.max_group_events_period, 0); }
        public boolean hasNoMinimumGroupEventCount() { return r.min_group_events == null; }
        public boolean hasNoMaximumGroupEventCount() { return r.max_group_events == null; }

        public boolean underGlobalCounter() {
            return r.under_global_counter == null || r.under_global_counter.booleanValue();
        }
    }

    /** Which events the rule reacts to. */
    public static final class EventConfiguration {

        private final Antecedant antecedant;

        EventConfiguration(Antecedant antecedant) {
            this.antecedant = antecedant;
        }

        /** The beacon event kind the rule fires: 1 entry, 2 exit. */
        public int beaconEventKind() {
            return antecedant.eventKind();
        }

        /** The Play services transition the rule watches, or 0. */
        public int geofenceTransitionTypes() {
            int kind = antecedant.eventKind();
            return kind == 1 ? Geofence.GEOFENCE_TRANSITION_ENTER : kind == 2 ? Geofence.GEOFENCE_TRANSITION_EXIT : 0;
        }
    }

    /** What the notification holds. */
    public static final class Action {

        private final RuleAction r;

        Action(RuleAction r) {
            this.r = r;
        }

        /** Text to JSON object; null, empty or broken text gives an empty object. */
        public static JSONObject parseJson(String json) {
            if (json != null && json.length() > 0) {
                try {
                    return new JSONObject(json);
                } catch (JSONException e) {
                    // falls through to an empty object
                }
            }
            return new JSONObject();
        }

        /** The rule's notify_user object, never null. */
        public JSONObject payload() {
            return parseJson(r.notify_user == null ? null : r.notify_user.toString());
        }

        public String webPageUrlTemplate() { return r.open_url; }
        public String passbookUrlTemplate() { return r.open_pbk; }
        public String deepLinkUrlTemplate() { return r.open_deep_link; }

        public boolean hasServerNotificationUrlTemplate() {
            return r.server_notification_url != null && r.server_notification_url.length() > 0;
        }

        public String serverNotificationUrlTemplate() {
            return r.server_notification_url;
        }
    }
}
