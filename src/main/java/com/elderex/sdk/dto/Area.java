package com.elderex.sdk.dto;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

/**
 * An area as the server sends it in the "areas" array of a rules answer (read with Gson). Dates
 * are ISO 8601 ("2024-01-01T00:00:00Z"). timezone and opening_hours are kept as JSON objects, since
 * ElderexArea stores their text and parses it when first needed.
 */
public class Area {
    public String id;
    public String group_id;
    public String name;
    public String address;
    public Date start;
    public Date end;
    public JsonObject timezone;
    public JsonObject opening_hours;
    public Date updated_at;
    public List<RuleAction> rules_actions;
}
