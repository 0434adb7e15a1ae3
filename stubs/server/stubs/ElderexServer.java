package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Elderex SDK's back-end (by default https://manager.elderex.com), on 127.0.0.1
 * at a free port. The applications it knows, by namespace, and their limits come from
 * stubs/data/elderex/applications.json. It answers:
 * <ul>
 * <li>POST /u_app_users/find_or_create_by_udid: finds the user by udid or creates it, updates it
 * with the fields sent and answers it; an unknown namespace gets 404;</li>
 * <li>GET /u_applications/limits.json?namespace=...: the application's limits;</li>
 * <li>POST /u_applications/{namespace}/log_multi: stores the posted "logs" entries.</li>
 * </ul>
 * Users and log entries are kept while the server runs. Further endpoints register on
 * {@link #server()}.
 */
public final class ElderexServer {

    public static final Path DATA = Paths.get("stubs", "data", "elderex");

    private final Path dataDir;
    private final JsonObject applications;
    private final HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();

    public ElderexServer() throws IOException {
        this(DATA);
    }

    public ElderexServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("applications.json"), StandardCharsets.UTF_8)) {
            applications = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/u_app_users/find_or_create_by_udid", handler("POST", this::findOrCreateUser));
        server.createContext("/u_applications/limits.json", handler("GET", this::limits));
        server.createContext("/u_applications/", handler("POST", this::logMulti));
        ElderexRulesHandler.register(this);
    }

    public ElderexServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** For example http://127.0.0.1:40123, with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpServer server() {
        return server;
    }

    public Path dataDir() {
        return dataDir;
    }

    /** The application of that namespace from the data file, or null. */
    public JsonObject application(String namespace) {
        return namespace != null && applications.has(namespace) ? applications.getAsJsonObject(namespace) : null;
    }

    /** The stored user, or null. */
    public synchronized JsonObject user(String udid) {
        JsonObject user = users.get(udid);
        return user == null ? null : user.deepCopy();
    }

    /** The log entries posted so far for the namespace, oldest first. */
    public synchronized List<JsonObject> logs(String namespace) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entry : logs) {
            if (entry.get("namespace").getAsString().equals(namespace)) result.add(entry.deepCopy());
        }
        return result;
    }

    /** Answers a request: a status and a JSON body. */
    public interface Endpoint {
        Answer answer(HttpExchange exchange, JsonObject body) throws IOException;
    }

    public static final class Answer {
        final int status;
        final JsonElement body;

        public Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        public static Answer error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("error", message);
            return new Answer(status, body);
        }
    }

    /**
     * Wraps an endpoint for one method: reads a JSON body (an empty object when there is none),
     * and writes the answer as JSON.
     */
    public static HttpHandler handler(final String method, final Endpoint endpoint) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Answer answer;
                String sent = "";
                try {
                    if (!exchange.getRequestMethod().equals(method)) {
                        answer = Answer.error(405, method + " only");
                    } else {
                        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                        sent = body.isJsonObject() ? " " + body : "";
                        answer = endpoint.answer(exchange, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                    }
                } catch (RuntimeException e) {
                    answer = Answer.error(400, String.valueOf(e.getMessage()));
                }
                byte[] bytes = answer.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(answer.status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                System.out.println("elderex server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + (sent.length() > 160 ? sent.substring(0, 160) + "..." : sent) + " -> " + answer.status);
            }
        };
    }

    /** The query parameters of the request, decoded; the last value of a repeated name wins. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private Answer findOrCreateUser(HttpExchange exchange, JsonObject body) {
        JsonObject sent = body.getAsJsonObject("u_app_user");
        if (sent == null) return Answer.error(422, "u_app_user missing");
        String namespace = sent.has("u_application_uid") ? sent.get("u_application_uid").getAsString() : null;
        if (application(namespace) == null) return Answer.error(404, "Unknown application " + namespace);
        String udid = sent.has("udid") ? sent.get("udid").getAsString() : "";
        if (udid.isEmpty()) return Answer.error(422, "udid missing");
        synchronized (this) {
            JsonObject user = users.get(udid);
            int status = 200;
            if (user == null) {
                user = new JsonObject();
                user.addProperty("id", users.size() + 1);
                users.put(udid, user);
                status = 201;
            }
            // Fields not sent keep their stored value.
            for (Map.Entry<String, JsonElement> field : sent.entrySet()) user.add(field.getKey(), field.getValue());
            return new Answer(status, user.deepCopy());
        }
    }

    private Answer limits(HttpExchange exchange, JsonObject body) throws IOException {
        String namespace = query(exchange).get("namespace");
        JsonObject application = application(namespace);
        if (application == null) return Answer.error(404, "Unknown application " + namespace);
        return new Answer(200, application.has("limits") ? application.get("limits") : new JsonObject());
    }

    private Answer logMulti(HttpExchange exchange, JsonObject body) {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "u_applications", namespace, "log_multi"
        if (path.length != 4 || !path[3].equals("log_multi")) return Answer.error(404, "No such endpoint");
        if (application(path[2]) == null) return Answer.error(404, "Unknown application " + path[2]);
        JsonArray sent = body.has("logs") ? body.getAsJsonArray("logs") : new JsonArray();
        synchronized (this) {
            for (JsonElement entry : sent) {
                JsonObject stored = entry.getAsJsonObject().deepCopy();
                stored.addProperty("namespace", path[2]);
                logs.add(stored);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", sent.size());
        return new Answer(200, answer);
    }
}
