/*
 * Stand-in for the profiles server (ProfileManager, https://profiles.cloud.example): a small HTTP
 * server on 127.0.0.1 that keeps each user's gun profiles. The user is the bearer token that
 * ManagerBase sends (the sign-in token ABFirebaseTokenService stores). It gives profile ids and
 * revisions, keeps deleted profiles marked as deleted, and issues one credential token per user
 * (GET /api/Credential/, used by the spotter). The tests point the app's PROFILES_URL setting at it.
 */
package stubs.servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfilesServer implements AutoCloseable {
    /** Each user's profiles (Gun JSON, deleted ones included), keyed by the user's bearer token. */
    private final Map<String, List<JsonObject>> profiles = new ConcurrentHashMap<>();
    /** The credential token issued to each user. */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    /** Every request received, as "METHOD path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private int nextId = 1;
    private final HttpServer server;

    public ProfilesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/Credential/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String user = user(exchange);
            if (user == null) {
                reply(exchange, 401, "\"Unauthorized\"");
            } else {
                reply(exchange, 200, new Gson().toJson(credential(user)));
            }
        });
        server.createContext("/api/GunProfile/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String user = user(exchange);
            if (user == null) {
                reply(exchange, 401, envelope(JsonNull.INSTANCE, false, false, "Unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (path.startsWith("/api/GunProfile/isDeleted/") && "GET".equals(method)) {
                    JsonObject gun = find(user, "GUID", path.substring("/api/GunProfile/isDeleted/".length()));
                    boolean deleted = gun != null && gun.get("deleted").getAsBoolean();
                    reply(exchange, 200, envelope(new JsonPrimitive(deleted), true, false, null));
                } else if ("GET".equals(method)) {
                    JsonArray list = new JsonArray();
                    for (JsonObject gun : list(user)) {
                        if (!gun.get("deleted").getAsBoolean()) list.add(gun);
                    }
                    reply(exchange, 200, envelope(list, true, false, null));
                } else if ("POST".equals(method)) {
                    JsonObject gun = body(exchange);
                    gun.addProperty("GunProfileID", nextId++);
                    gun.addProperty("Revision", 1);
                    // a profile deleted on the phone before its first push is stored as deleted
                    if (!gun.has("deleted") || gun.get("deleted").isJsonNull()) gun.addProperty("deleted", false);
                    gun.addProperty("dirty", false);
                    list(user).add(gun);
                    reply(exchange, 200, envelope(gun, true, true, null));
                } else if ("PUT".equals(method)) {
                    JsonObject gun = body(exchange);
                    JsonObject stored = find(user, "GunProfileID", gun.get("GunProfileID").getAsString());
                    if (stored == null) {
                        reply(exchange, 404, envelope(JsonNull.INSTANCE, false, false, "Profile not found"));
                        return;
                    }
                    gun.addProperty("Revision", stored.get("Revision").getAsInt() + 1);
                    gun.addProperty("deleted", false);
                    gun.addProperty("dirty", false);
                    List<JsonObject> guns = list(user);
                    guns.set(guns.indexOf(stored), gun);
                    reply(exchange, 200, envelope(gun, true, false, null));
                } else if ("DELETE".equals(method)) {
                    String query = exchange.getRequestURI().getQuery();
                    String id = query == null ? "" : query.replaceAll(".*gunProfileId=([^&]*).*", "$1");
                    JsonObject stored = find(user, "GunProfileID", id);
                    if (stored == null) {
                        reply(exchange, 404, envelope(JsonNull.INSTANCE, false, false, "Profile not found"));
                        return;
                    }
                    stored.addProperty("deleted", true);
                    stored.addProperty("Revision", stored.get("Revision").getAsInt() + 1);
                    reply(exchange, 200, envelope(stored, true, false, null));
                } else {
                    reply(exchange, 405, envelope(JsonNull.INSTANCE, false, false, "Method not allowed"));
                }
            }
        });
        server.start();
    }

    /** The URL to put in the app's PROFILES_URL setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The credential token issued to the user with this bearer token (issued on first ask). */
    public String credential(String user) {
        return credentials.computeIfAbsent(user, u -> UUID.randomUUID().toString());
    }

    /** Copies of the user's profiles that are not deleted. */
    public synchronized List<JsonObject> profilesOf(String user) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject gun : list(user)) {
            if (!gun.get("deleted").getAsBoolean()) result.add(gun.deepCopy());
        }
        return result;
    }

    /** Marks the user's profile with this GUID deleted, as a delete from another device does. */
    public synchronized void delete(String user, String guid) {
        JsonObject stored = find(user, "GUID", guid);
        if (stored != null) {
            stored.addProperty("deleted", true);
            stored.addProperty("Revision", stored.get("Revision").getAsInt() + 1);
        }
    }

    /** Stores a profile for the user as a create from another device does; returns its id. */
    public synchronized int create(String user, JsonObject gun) {
        JsonObject copy = gun.deepCopy();
        int id = nextId++;
        copy.addProperty("GunProfileID", id);
        copy.addProperty("Revision", 1);
        copy.addProperty("deleted", false);
        copy.addProperty("dirty", false);
        list(user).add(copy);
        return id;
    }

    private List<JsonObject> list(String user) {
        return profiles.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private JsonObject find(String user, String field, String value) {
        for (JsonObject gun : list(user)) {
            JsonElement e = gun.get(field);
            if (e != null && !e.isJsonNull() && e.getAsString().equals(value)) return gun;
        }
        return null;
    }

    private static String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) return null;
        return auth.substring(7);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String envelope(JsonElement data, boolean success, boolean isNew, String message) {
        JsonObject o = new JsonObject();
        o.add("Data", data);
        o.addProperty("IsSuccess", success);
        o.addProperty("IsNew", isNew);
        o.addProperty("Message", message);
        o.addProperty("RequestTime", java.time.Instant.now().toString());
        return new Gson().newBuilder().serializeNulls().create().toJson(o);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
