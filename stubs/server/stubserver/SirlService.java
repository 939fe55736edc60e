package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SIRL positioning backend (README "Stand-ins"), under {@code /1/} like the real API:
 * the locations, node configs, shelves and aisle regions of the store in {@code stubs/server/sirl-store.json},
 * session tokens, and trip data uploads, which it keeps so a test can read them back. Registered by
 * {@link StubServer#start()}; {@link #of(StubServer)} gives a test the instance.
 */
public final class SirlService {
    public static final String STORE_FILE = "stubs/server/sirl-store.json";

    private static final Map<StubServer, SirlService> SERVICES = new ConcurrentHashMap<>();

    /** One received upload part. */
    public static final class Upload {
        public final String sessionToken, dataType, fileName;
        public final byte[] content;

        Upload(String sessionToken, String dataType, String fileName, byte[] content) {
            this.sessionToken = sessionToken;
            this.dataType = dataType;
            this.fileName = fileName;
            this.content = content;
        }
    }

    private final JsonArray locations = store().getAsJsonArray("locations");
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> tokenRequests = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private volatile int refusedUploads;

    public static void register(StubServer server) {
        SirlService service = new SirlService();
        SERVICES.put(server, service);
        HttpServer http = server.http();
        http.createContext("/1/locations/", keyed(service::location));
        http.createContext("/1/locations/getNodeConfig", keyed(service::nodeConfig));
        http.createContext("/1/locations/getAisleRegions", keyed(service::aisleRegions));
        http.createContext("/1/stores/relevantNodes", keyed(service::relevantNodes));
        http.createContext("/1/userSessionToken/requestSessionToken", keyed(service::sessionToken));
        http.createContext("/1/tripData/upload", keyed(service::upload));
    }

    /** Like the real API, answers only requests that carry an API key. */
    public static HttpHandler keyed(HttpHandler handler) {
        return exchange -> {
            String key = exchange.getRequestHeaders().getFirst("x-api-key");
            if (key == null || key.isEmpty()) {
                StubServer.json(exchange, 401, "{\"error\":{\"message\":\"no api key\"}}");
            } else {
                handler.handle(exchange);
            }
        };
    }

    public static SirlService of(StubServer server) {
        return SERVICES.get(server);
    }

    /** The store file, for the handlers of the maps and retail endpoints too. */
    public static JsonObject store() {
        try (Reader reader = Files.newBufferedReader(Paths.get(STORE_FILE), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + STORE_FILE, e);
        }
    }

    /** The query of each token request, in order. */
    public List<Map<String, String>> tokenRequests() {
        return Collections.unmodifiableList(tokenRequests);
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    /** Answers the next {@code count} uploads with 503, as during an outage. */
    public void refuseUploads(int count) {
        refusedUploads = count;
    }

    /** The location of this mapped location id among the store file's locations, or null. */
    static JsonObject locationById(JsonArray locations, int mlId) {
        for (JsonElement element : locations) {
            if (element.getAsJsonObject().get("mlId").getAsInt() == mlId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ids(JsonObject location) {
        JsonObject ids = new JsonObject();
        for (String key : new String[]{"custId", "appId", "locId", "bldId"}) {
            ids.add(key, location.get(key));
        }
        return ids;
    }

    /** The named query value as a number, or -1. */
    static int intQuery(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** GET locations/{id} and locations/{id}/getShelves. */
    private void location(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/1/locations/".length()).split("/");
        int mlId;
        try {
            mlId = Integer.parseInt(path[0]);
        } catch (NumberFormatException e) {
            StubServer.json(exchange, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        JsonObject location = locationById(locations, mlId);
        if (location == null) {
            StubServer.json(exchange, 404, "{\"error\":\"no location " + mlId + "\"}");
        } else if (path.length == 1) {
            JsonObject answer = ids(location);
            answer.add("normId", location.get("mlId"));
            answer.add("storeId", location.get("storeId"));
            StubServer.json(exchange, 200, answer.toString());
        } else if (path.length == 2 && path[1].equals("getShelves")) {
            JsonObject answer = new JsonObject();
            answer.add("shelves", location.has("shelves") ? location.get("shelves") : new JsonArray());
            StubServer.json(exchange, 200, answer.toString());
        } else {
            StubServer.json(exchange, 404, "{\"error\":\"unknown path\"}");
        }
    }

    /** GET locations/getNodeConfig?mlId= */
    private void nodeConfig(HttpExchange exchange) throws IOException {
        JsonObject location = locationById(locations, intQuery(StubServer.query(exchange), "mlId"));
        if (location == null) {
            StubServer.json(exchange, 404, "{\"error\":\"no such location\"}");
            return;
        }
        JsonObject config = ids(location);
        config.add("nodeConfig", location.get("nodeConfig"));
        JsonObject answer = new JsonObject();
        answer.add("sirlNodeConfig", config);
        StubServer.json(exchange, 200, answer.toString());
    }

    /** GET locations/getAisleRegions?mlId= */
    private void aisleRegions(HttpExchange exchange) throws IOException {
        JsonObject location = locationById(locations, intQuery(StubServer.query(exchange), "mlId"));
        if (location == null || !location.has("aisleRegions")) {
            StubServer.json(exchange, 404, "{\"error\":\"no regions\"}");
            return;
        }
        JsonObject regions = new JsonObject();
        regions.add("mlId", location.get("mlId"));
        regions.add("regions", location.get("aisleRegions"));
        JsonObject answer = new JsonObject();
        answer.add("aisleRegions", regions);
        StubServer.json(exchange, 200, answer.toString());
    }

    /** GET stores/relevantNodes?node_ids=["mac",...]: every location owning one of the nodes. */
    private void relevantNodes(HttpExchange exchange) throws IOException {
        JsonArray asked = JsonParser.parseString(StubServer.query(exchange).get("node_ids")).getAsJsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement element : locations) {
            JsonObject location = element.getAsJsonObject();
            boolean owns = false;
            for (JsonElement node : location.getAsJsonArray("nodeConfig")) {
                owns |= asked.contains(node.getAsJsonObject().get("macAddress"));
            }
            if (owns) {
                JsonObject answer = ids(location);
                answer.add("mlId", location.get("mlId"));
                answer.add("ignore", location.get("ignore"));
                answer.add("nodeConfig", location.get("nodeConfig"));
                found.add(answer);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", found);
        StubServer.json(exchange, 200, answer.toString());
    }

    /** POST userSessionToken/requestSessionToken?mlId=...: a new token for a known location. */
    private void sessionToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        tokenRequests.add(query);
        if (locationById(locations, intQuery(query, "mlId")) == null || !query.containsKey("installationUuid")) {
            StubServer.json(exchange, 400, "{\"error\":{\"message\":\"unknown location\"}}");
            return;
        }
        String token = "ust" + (tokens.size() + 1) + "x" + Long.toHexString(System.nanoTime());
        tokens.add(token);
        JsonObject extras = new JsonObject();
        extras.addProperty("mapping-map", "legacy");
        JsonObject answer = new JsonObject();
        answer.addProperty("userSessionToken", token);
        answer.add("extras", extras);
        StubServer.json(exchange, 200, answer.toString());
    }

    /** POST tripData/upload?userSessionToken=&dataType=, multipart part "upload". */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServer.bytes(exchange);
        if (refusedUploads > 0) {
            refusedUploads--;
            StubServer.json(exchange, 503, "{\"error\":\"unavailable\"}");
            return;
        }
        if (!tokens.contains(query.get("userSessionToken")) || type == null || !type.contains("boundary=")) {
            StubServer.json(exchange, 400, "{\"error\":\"unknown session or no file\"}");
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Upload> parts = new ArrayList<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"upload\"")) continue;
            String headers = part.substring(0, headerEnd);
            int nameAt = headers.indexOf("filename=\"") + 10;
            String fileName = headers.substring(nameAt, headers.indexOf('"', nameAt));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.add(new Upload(query.get("userSessionToken"), query.get("dataType"), fileName,
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        if (parts.isEmpty()) {
            StubServer.json(exchange, 400, "{\"error\":\"no upload part\"}");
            return;
        }
        uploads.addAll(parts);
        StubServer.json(exchange, 200, "{}");
    }
}
