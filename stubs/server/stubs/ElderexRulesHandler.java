/*
 * Stand-in for the rules part of the Elderex SDK's back-end, served by ElderexServer: the areas
 * with their rules that the SDK's beacon and geofence managers fetch, the beacon configuration,
 * and the decision a rule's server-notification URL asks for. Data: stubs/data/elderex/rules.json
 * (its "_shape" note describes it).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints (every answer is JSON; an unknown namespace gets 404):
 * <ul>
 * <li>GET /u_applications/beacon_regions.json and /u_applications/geofences.json
 * ?namespace=&amp;udid=: {"areas": [...]}, each area with the rules the user (found by udid among
 * the registered users) may get: a rule listing "tags" goes only to users with all of them, and a
 * rule with text per language ({"EN":..,"TC":..,"SC":..}) only to users with a language tag, in
 * that language;</li>
 * <li>GET /u_applications/beacons/configuration.json?namespace=: the beacon configuration;</li>
 * <li>GET /notifications/decision?namespace=&amp;udid=&amp;rule=: {"decision": "enable"} the
 * first time a device asks for a rule on a day, "disable" after that or without a udid.</li>
 * </ul>
 */
public final class ElderexRulesHandler {

    private static final List<String> LANGUAGES = Arrays.asList("EN", "TC", "SC");
    private static final List<String> URL_FIELDS = Arrays.asList("server_notification_url", "open_url", "open_pbk", "open_deep_link");

    private final ElderexServer server;
    private final JsonObject rules;
    private final Set<String> decided = new HashSet<>();

    private ElderexRulesHandler(ElderexServer server) throws IOException {
        this.server = server;
        try (Reader reader = Files.newBufferedReader(server.dataDir().resolve("rules.json"), StandardCharsets.UTF_8)) {
            rules = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Adds the endpoints to the server. */
    public static void register(ElderexServer server) throws IOException {
        final ElderexRulesHandler h = new ElderexRulesHandler(server);
        HttpServer http = server.server();
        http.createContext("/u_applications/beacon_regions.json", ElderexServer.handler("GET", (ex, body) -> h.areas(ex, "beacon_regions")));
        http.createContext("/u_applications/geofences.json", ElderexServer.handler("GET", (ex, body) -> h.areas(ex, "geofences")));
        http.createContext("/u_applications/beacons/configuration.json", ElderexServer.handler("GET", (ex, body) -> h.configuration(ex)));
        http.createContext("/notifications/decision", ElderexServer.handler("GET", (ex, body) -> h.decision(ex)));
    }

    private JsonObject application(Map<String, String> query) {
        String namespace = query.get("namespace");
        return namespace != null && !namespace.startsWith("_") && rules.has(namespace) ? rules.getAsJsonObject(namespace) : null;
    }

    private ElderexServer.Answer areas(HttpExchange exchange, String kind) throws IOException {
        Map<String, String> query = ElderexServer.query(exchange);
        JsonObject application = application(query);
        if (application == null) return ElderexServer.Answer.error(404, "Unknown application " + query.get("namespace"));
        Set<String> tags = new HashSet<>();
        JsonObject user = query.containsKey("udid") ? server.user(query.get("udid")) : null;
        if (user != null && user.has("tags") && user.get("tags").isJsonArray()) {
            for (JsonElement tag : user.getAsJsonArray("tags")) tags.add(tag.getAsString());
        }
        String language = null;
        for (String l : LANGUAGES) if (language == null && tags.contains(l)) language = l;

        JsonArray areas = new JsonArray();
        for (JsonElement item : application.has(kind) ? application.getAsJsonArray(kind) : new JsonArray()) {
            JsonObject area = item.getAsJsonObject().deepCopy();
            JsonArray sent = new JsonArray();
            for (JsonElement r : area.has("rules_actions") ? area.getAsJsonArray("rules_actions") : new JsonArray()) {
                JsonObject rule = r.getAsJsonObject();
                boolean allowed = true;
                for (JsonElement tag : rule.has("tags") ? rule.getAsJsonArray("tags") : new JsonArray()) {
                    allowed &= tags.contains(tag.getAsString());
                }
                JsonElement localized = allowed ? localize(rule, language) : null;
                if (localized == null) continue;
                JsonObject out = localized.getAsJsonObject();
                out.remove("tags");
                for (String field : URL_FIELDS) {
                    if (out.has(field) && out.get(field).getAsString().startsWith("/")) {
                        out.addProperty(field, server.baseUrl() + out.get(field).getAsString());
                    }
                }
                sent.add(out);
            }
            area.add("rules_actions", sent);
            areas.add(area);
        }
        JsonObject answer = new JsonObject();
        answer.add("areas", areas);
        return new ElderexServer.Answer(200, answer);
    }

    /** A copy with each {"EN","TC","SC"} object replaced by the language's text; null when one needs a language and there is none. */
    private static JsonElement localize(JsonElement e, String language) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (!o.keySet().isEmpty() && LANGUAGES.containsAll(o.keySet())) {
                return language == null ? null : o.has(language) ? o.get(language) : o.get("EN");
            }
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> field : o.entrySet()) {
                JsonElement value = localize(field.getValue(), language);
                if (value == null) return null;
                copy.add(field.getKey(), value);
            }
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                JsonElement value = localize(item, language);
                if (value == null) return null;
                copy.add(value);
            }
            return copy;
        }
        return e;
    }

    private ElderexServer.Answer configuration(HttpExchange exchange) throws IOException {
        Map<String, String> query = ElderexServer.query(exchange);
        JsonObject application = application(query);
        if (application == null) return ElderexServer.Answer.error(404, "Unknown application " + query.get("namespace"));
        return new ElderexServer.Answer(200, application.has("beacon_configuration") ? application.get("beacon_configuration") : new JsonObject());
    }

    private ElderexServer.Answer decision(HttpExchange exchange) throws IOException {
        Map<String, String> query = ElderexServer.query(exchange);
        if (application(query) == null) return ElderexServer.Answer.error(404, "Unknown application " + query.get("namespace"));
        String udid = query.get("udid");
        boolean first;
        synchronized (decided) {
            first = udid != null && !udid.isEmpty() && decided.add(udid + "/" + query.get("rule") + "/" + LocalDate.now());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("decision", first ? "enable" : "disable");
        return new ElderexServer.Answer(200, answer);
    }
}
