package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Xtra sign-in and customer data service (not the real one: a plain service that
 * lets the toolkit run). The toolkit reaches it through {@code IntegrationUtility.serverRoot =
 * url() + "/xtra/"}, so its host names arrive as the first path segment. It signs in any customer
 * of {@code stubs/server/xtra-data.json} without a password, issues and refreshes tokens, answers
 * the profile, options, countries, phone prefixes and Belgian postcode and street suggestions for
 * the customer of the bearer token, and stores address and profile updates in memory.
 */
public class XtraService implements HttpHandler {

    private static final Pattern LOGON = Pattern.compile("(.*/auth/v1/)(\\w+)/customer/logon");
    private static final Pattern DATA = Pattern.compile(".*/data/rest/v1/(\\w+)/(.+)");
    private static final String[] ADDRESS_FIELDS = {"countryCode", "postalCode", "locationName", "streetName", "houseNr"};

    private final Gson gson = new Gson();
    private final JsonObject data;
    /** Customer records ({identifiers, customer}) by logonId. */
    private final Map<String, JsonObject> customers = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public XtraService() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/xtra-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement record : data.getAsJsonArray("customers")) {
            JsonObject copy = record.deepCopy().getAsJsonObject();
            customers.put(copy.getAsJsonObject("customer").get("logonId").getAsString(), copy);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = StubServer.body(exchange);
        Map<String, String> query = StubServer.query(exchange);
        Matcher logon = LOGON.matcher(path);
        Matcher dataCall = DATA.matcher(path);
        if (logon.matches()) {
            logon(exchange, logon.group(1), logon.group(2), query.get("client"), body);
        } else if (path.endsWith("/token/refresh")) {
            refresh(exchange, body);
        } else if (dataCall.matches()) {
            String logonId = accessTokens.get(bearer(exchange));
            if (logonId == null) {
                StubServer.json(exchange, 401, "{\"error\":\"invalid_token\"}");
            } else {
                data(exchange, customers.get(logonId), dataCall.group(1), dataCall.group(2), query, body);
            }
        } else if (path.contains("/auth/")) {
            page(exchange, 200, "<p>" + path + "</p>");
        } else {
            StubServer.json(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** The login page (GET) and its form (POST), which ends on the page whose URL carries the tokens. */
    private void logon(HttpExchange exchange, String base, String language, String client, String body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            page(exchange, 200, "<form method=\"post\"><input name=\"logonId\" type=\"email\">"
                    + "<button type=\"submit\">Sign in</button></form>");
            return;
        }
        String logonId = StubServer.form(body).get("logonId");
        String location;
        if (logonId != null && customers.containsKey(logonId)) {
            String accessToken = newToken("at", accessTokens, logonId);
            String refreshToken = newToken("rt", refreshTokens, logonId);
            location = base + language + "/customer/logon/done?{accessToken:" + accessToken + ",refreshToken:" + refreshToken + "}";
        } else {
            location = base + "fault?reason=unknown_customer&variant=logon&client=" + encode(client)
                    + "&from=" + encode(logonId) + "&ts=" + System.currentTimeMillis();
        }
        exchange.getResponseHeaders().set("Location", location);
        StubServer.send(exchange, 302, "text/html", new byte[0]);
    }

    /** A known refresh token is exchanged once for a new pair; any other is refused. */
    private void refresh(HttpExchange exchange, String body) throws IOException {
        JsonElement token = JsonParser.parseString(body).getAsJsonObject().get("refreshToken");
        String logonId = token == null || token.isJsonNull() ? null : refreshTokens.remove(token.getAsString());
        if (logonId == null) {
            StubServer.json(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        JsonObject tokens = new JsonObject();
        tokens.addProperty("accessToken", newToken("at", accessTokens, logonId));
        tokens.addProperty("refreshToken", newToken("rt", refreshTokens, logonId));
        StubServer.json(exchange, 200, tokens.toString());
    }

    private void data(HttpExchange exchange, JsonObject record, String language, String call, Map<String, String> query,
                      String body) throws IOException {
        JsonObject customer = record.getAsJsonObject("customer");
        JsonObject answer = new JsonObject();
        switch (call) {
            case "customers/current":
                if ("POST".equals(exchange.getRequestMethod())) {
                    answer = update(customer, JsonParser.parseString(body).getAsJsonObject());
                } else {
                    answer.add("customer", customer);
                }
                break;
            case "customers/current/options":
                JsonObject address = customer.getAsJsonObject("address");
                int status = customer.has("status") ? customer.get("status").getAsInt() : 0;
                answer.addProperty("code", 0);
                answer.addProperty("hasAddress", address != null && !address.get("streetName").getAsString().isEmpty());
                answer.addProperty("hasDateOfBirth", customer.has("dateOfBirth"));
                answer.addProperty("hasIdentifierApp", record.getAsJsonObject("identifiers").get("app").getAsBoolean());
                answer.addProperty("hasIdentifierCard", record.getAsJsonObject("identifiers").get("card").getAsBoolean());
                answer.addProperty("isConfirmed", status == 3);
                answer.addProperty("isLegacy", status == 1);
                break;
            case "get/countries":
                JsonArray countries = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("countries")) {
                    JsonObject country = new JsonObject();
                    country.add("code", element.getAsJsonObject().get("code"));
                    country.add("name", element.getAsJsonObject().get("fr".equals(language) ? "fr" : "nl"));
                    countries.add(country);
                }
                answer.add("countries", countries);
                break;
            case "get/phones/prefixes":
                StubServer.json(exchange, 200, data.getAsJsonArray("phonePrefixes").toString());
                return;
            case "get/postcodes":
                answer.add("postcodes", places(query, false));
                break;
            case "get/streets":
                answer.add("streets", places(query, true));
                break;
            default:
                StubServer.json(exchange, 404, "{\"error\":\"not_found\"}");
                return;
        }
        StubServer.json(exchange, 200, gson.toJson(answer));
    }

    /**
     * Copies the customer fields named in "fields" (e.g. "customer.address") from the request into
     * the stored customer, after checking that no text among them (nor a required part of the
     * address) is left blank.
     */
    private JsonObject update(JsonObject customer, JsonObject request) {
        JsonObject changes = request.getAsJsonObject("customer");
        JsonArray faults = new JsonArray();
        String[] fields = request.get("fields").getAsString().split(",");
        for (String field : fields) {
            String name = field.trim().replace("customer.", "");
            JsonElement value = changes == null ? null : changes.get(name);
            if (value != null && value.isJsonPrimitive() && value.getAsString().trim().isEmpty()) {
                faults.add(fault(name));
            } else if ("address".equals(name) && value != null && value.isJsonObject()) {
                for (String part : ADDRESS_FIELDS) {
                    JsonElement partValue = value.getAsJsonObject().get(part);
                    if (partValue == null || partValue.isJsonNull() || partValue.getAsString().trim().isEmpty()) {
                        faults.add(fault(part));
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (faults.size() > 0) {
            answer.addProperty("msg", "VALIDATION_FAULTS");
            answer.add("val", faults);
            return answer;
        }
        for (String field : fields) {
            String name = field.trim().replace("customer.", "");
            customer.add(name, changes == null ? null : changes.get(name));
        }
        answer.add("customer", customer);
        return answer;
    }

    /** Belgian places whose postcode or town starts with "search", or the matching streets of one place. */
    private JsonArray places(Map<String, String> query, boolean streets) {
        String search = query.getOrDefault("search", "").toLowerCase();
        JsonArray found = new JsonArray();
        if (!"BE".equals(query.get("countryCode"))) {
            return found;
        }
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            String postcode = place.get("postcode").getAsString();
            String name = place.get("name").getAsString();
            if (!streets && (postcode.startsWith(search) || name.toLowerCase().startsWith(search))) {
                JsonObject details = new JsonObject();
                details.addProperty("postcode", postcode);
                details.addProperty("name", name);
                found.add(details);
            } else if (streets && postcode.equals(query.get("postcode")) && name.equalsIgnoreCase(query.get("town"))) {
                for (JsonElement street : place.getAsJsonArray("streets")) {
                    if (street.getAsString().toLowerCase().contains(search)) {
                        found.add(street);
                    }
                }
            }
        }
        return found;
    }

    private static JsonObject fault(String field) {
        JsonObject fault = new JsonObject();
        fault.addProperty("errorMsg", field + ": required");
        return fault;
    }

    private static String newToken(String kind, Map<String, String> tokens, String logonId) {
        String token = kind + "-" + UUID.randomUUID();
        tokens.put(token, logonId);
        return token;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static void page(HttpExchange exchange, int status, String html) throws IOException {
        StubServer.send(exchange, status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
