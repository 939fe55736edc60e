package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SIRL retail backend (README "Stand-ins"), under {@code /1/} beside {@link SirlService}, for the
 * store of {@code stubs/server/sirl-store.json}: the products of each floor, placed by the shelves, answering
 * {@code items/someItems} (products whose name holds the text), {@code items/getItemsFromProductIds}, and
 * {@code GET/PUT items} (a product's position looked up and moved); the store ({@code stores/{id}}) with its
 * promotions ({@code stores/{id}/v1/promotions}); and the coupons of the store a floor belongs to
 * ({@code couponUsageLog/checkEligible}, {@code couponUsageLog/claim}: one claim per installation and coupon, 452 for
 * a second, 453 when none are left).
 */
public class SirlRetailService {
    private final JsonArray locations;
    private final JsonArray stores;
    /** Each product's position {x, y, z} by "mlId/productId", moved by PUT items. */
    private final Map<String, double[]> positions = new HashMap<>();
    /** "installation/coupon" of each claim made. */
    private final Set<String> claims = new HashSet<>();
    private final Map<Integer, Integer> codesLeft = new HashMap<>();

    SirlRetailService() {
        JsonObject file = SirlService.store();
        locations = file.getAsJsonArray("locations");
        stores = file.getAsJsonArray("stores");
        for (JsonElement location : locations) {
            for (JsonObject product : products(location.getAsJsonObject().get("mlId").getAsInt())) {
                positions.put(key(location.getAsJsonObject().get("mlId").getAsInt(), product.get("productId").getAsString()),
                        new double[]{product.get("x").getAsDouble(), product.get("y").getAsDouble(), 1.2});
            }
        }
        for (JsonElement store : stores) {
            for (JsonElement coupon : store.getAsJsonObject().getAsJsonArray("coupons")) {
                codesLeft.put(coupon.getAsJsonObject().get("couponId").getAsInt(), coupon.getAsJsonObject().get("codes").getAsInt());
            }
        }
    }

    public static void register(StubServer server) {
        SirlRetailService service = new SirlRetailService();
        HttpServer http = server.http();
        http.createContext("/1/items", SirlService.keyed(service::items));
        http.createContext("/1/items/someItems", SirlService.keyed(service::someItems));
        http.createContext("/1/items/getItemsFromProductIds", SirlService.keyed(service::itemsFromProductIds));
        http.createContext("/1/stores/", SirlService.keyed(service::store));
        http.createContext("/1/couponUsageLog/checkEligible", SirlService.keyed(service::checkEligible));
        http.createContext("/1/couponUsageLog/claim", SirlService.keyed(service::claim));
    }

    private static String key(int mlId, String productId) {
        return mlId + "/" + productId;
    }

    private List<JsonObject> products(int mlId) {
        List<JsonObject> products = new ArrayList<>();
        JsonObject location = SirlService.locationById(locations, mlId);
        if (location != null && location.has("products")) {
            for (JsonElement product : location.getAsJsonArray("products")) {
                products.add(product.getAsJsonObject());
            }
        }
        return products;
    }

    private JsonObject product(int mlId, String productId) {
        for (JsonObject product : products(mlId)) {
            if (product.get("productId").getAsString().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private JsonObject storeById(String id) {
        for (JsonElement store : stores) {
            if (store.getAsJsonObject().get("id").getAsString().equals(id)) {
                return store.getAsJsonObject();
            }
        }
        return null;
    }

    /** The store the floor belongs to. */
    private JsonObject storeOf(int mlId) {
        JsonObject location = SirlService.locationById(locations, mlId);
        return location == null ? null : storeById(location.get("storeId").getAsString());
    }

    /** GET items/someItems?mlId=&partialText= */
    private void someItems(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String text = query.get("partialText").toLowerCase(Locale.US);
        int mlId = SirlService.intQuery(query, "mlId");
        JsonArray found = new JsonArray();
        for (JsonObject product : products(mlId)) {
            if (product.get("name").getAsString().toLowerCase(Locale.US).contains(text)) {
                found.add(storeProduct(mlId, product));
            }
        }
        StubServer.json(exchange, 200, found.toString());
    }

    /** GET items/getItemsFromProductIds?mlId=&productIds=[...] */
    private void itemsFromProductIds(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        int mlId = SirlService.intQuery(query, "mlId");
        JsonArray matching = new JsonArray();
        JsonArray nonMatching = new JsonArray();
        for (JsonElement id : JsonParser.parseString(query.get("productIds")).getAsJsonArray()) {
            JsonObject product = product(mlId, id.getAsString());
            if (product != null) {
                matching.add(storeProduct(mlId, product));
            } else {
                nonMatching.add(id);
            }
        }
        JsonObject result = new JsonObject();
        result.add("matchingProducts", matching);
        result.add("nonMatchingProductIds", nonMatching);
        StubServer.json(exchange, 200, result.toString());
    }

    /** GET items?filter={"where":{"mlId":..,"productId":..}}, PUT items with the moved product. */
    private void items(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/1/items")) {
            StubServer.json(exchange, 404, "{}");
        } else if (exchange.getRequestMethod().equals("GET")) {
            JsonObject where = JsonParser.parseString(StubServer.query(exchange).get("filter")).getAsJsonObject()
                    .getAsJsonObject("where");
            JsonArray found = new JsonArray();
            int mlId = where.get("mlId").getAsInt();
            JsonObject product = product(mlId, where.get("productId").getAsString());
            if (product != null) {
                found.add(storeProduct(mlId, product));
            }
            StubServer.json(exchange, 200, found.toString());
        } else if (exchange.getRequestMethod().equals("PUT")) {
            JsonObject item = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            int mlId = item.get("mlId").getAsInt();
            JsonObject product = product(mlId, item.get("productId").getAsString());
            if (product == null) {
                StubServer.json(exchange, 404, "{}");
                return;
            }
            positions.put(key(mlId, product.get("productId").getAsString()), new double[]{item.get("xLoc").getAsDouble(),
                    item.get("yLoc").getAsDouble(), item.get("zLoc").getAsDouble()});
            StubServer.json(exchange, 200, storeProduct(mlId, product).toString());
        } else {
            StubServer.json(exchange, 405, "{}");
        }
    }

    /** GET stores/{id} and stores/{id}/v1/promotions */
    private void store(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/1/stores/".length()).split("/");
        JsonObject store = storeById(path[0]);
        if (store == null) {
            StubServer.json(exchange, 404, "{\"error\":\"no store " + path[0] + "\"}");
        } else if (path.length == 1) {
            JsonObject answer = new JsonObject();
            for (String field : new String[]{"id", "companyId", "name", "address", "geopoint"}) {
                answer.add(field, store.get(field));
            }
            answer.addProperty("promotionsUrl", "");
            StubServer.json(exchange, 200, answer.toString());
        } else if (path.length == 3 && path[1].equals("v1") && path[2].equals("promotions")) {
            JsonArray promotions = new JsonArray();
            for (JsonElement promotion : store.getAsJsonArray("promotions")) {
                JsonObject json = promotion.getAsJsonObject().deepCopy();
                json.add("companyId", store.get("companyId"));
                json.add("storeId", store.get("id"));
                json.addProperty("start", "2020-01-01T00:00:00.000Z");
                json.addProperty("expires", "2099-12-31T23:59:59.000Z");
                json.addProperty("navigate", true);
                promotions.add(json);
            }
            StubServer.json(exchange, 200, promotions.toString());
        } else {
            StubServer.json(exchange, 404, "{}");
        }
    }

    /** GET couponUsageLog/checkEligible?mlId=&installationUuid= */
    private void checkEligible(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        JsonObject store = storeOf(SirlService.intQuery(query, "mlId"));
        if (store == null) {
            StubServer.json(exchange, 404, "{}");
            return;
        }
        JsonArray coupons = new JsonArray();
        for (JsonElement coupon : store.getAsJsonArray("coupons")) {
            int couponId = coupon.getAsJsonObject().get("couponId").getAsInt();
            JsonObject json = new JsonObject();
            json.addProperty("couponId", couponId);
            if (claims.contains(query.get("installationUuid") + "/" + couponId)) {
                JsonObject usage = new JsonObject();
                usage.addProperty("couponId", couponId);
                usage.addProperty("installationUuid", query.get("installationUuid"));
                json.add("couponUsageLog", usage);
            }
            coupons.add(json);
        }
        StubServer.json(exchange, 200, coupons.toString());
    }

    /** POST couponUsageLog/claim?mlId=&couponId=&installationUuid= */
    private void claim(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        if (storeOf(SirlService.intQuery(query, "mlId")) == null) {
            StubServer.json(exchange, 404, "{}");
            return;
        }
        int couponId = Integer.parseInt(query.get("couponId"));
        String claim = query.get("installationUuid") + "/" + couponId;
        Integer left = codesLeft.get(couponId);
        if (claims.contains(claim)) {
            StubServer.json(exchange, 452, "{\"error\":\"already claimed\"}");
        } else if (left == null || left == 0) {
            StubServer.json(exchange, 453, "{\"error\":\"none left\"}");
        } else {
            claims.add(claim);
            codesLeft.put(couponId, left - 1);
            StubServer.json(exchange, 200, "{\"couponId\":" + couponId + "}");
        }
    }

    JsonObject storeProduct(int mlId, JsonObject product) {
        double[] position = positions.get(key(mlId, product.get("productId").getAsString()));
        JsonObject info = new JsonObject();
        info.add("id", product.get("productId"));
        info.add("name", product.get("name"));
        JsonObject storeProduct = new JsonObject();
        storeProduct.addProperty("mlId", mlId);
        storeProduct.add("productId", product.get("productId"));
        storeProduct.addProperty("xLoc", position[0]);
        storeProduct.addProperty("yLoc", position[1]);
        storeProduct.addProperty("zLoc", position[2]);
        storeProduct.addProperty("isProductFeatured", false);
        storeProduct.add("product", info);
        return storeProduct;
    }
}
