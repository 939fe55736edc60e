package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SIRL retail backend (README "Stand-ins"), under the SIRL base {@code /sirl/1/}: its own small
 * catalogue of products placed on the shelves of {@link SirlMapService}'s floor plan, answering
 * {@code items/someItems} (products whose name holds the text), {@code items/getItemsFromProductIds}, and
 * {@code GET/PUT items} (a product's position looked up and moved); the store of that mapped location
 * ({@code stores/{id}}, id = the mapped location's) with its promotions ({@code stores/{id}/v1/promotions}); and its
 * coupons ({@code couponUsageLog/checkEligible}, {@code couponUsageLog/claim}: one claim per installation and coupon,
 * 452 for a second, 453 when none are left).
 */
public class SirlRetailService implements HttpHandler {
    /** {id, name, x, y} of each product, all at mapped location {@link SirlMapService#ML_ID}. */
    static final Object[][] CATALOGUE = {
            {"0012000001", "Milk", 8.5, 14.0},
            {"0012000002", "Bread", 13.5, 6.0},
            {"0012000003", "Coffee", 16.5, 10.0},
            {"0012000004", "Apples", 21.5, 12.0},
            {"0012000005", "Rice", 24.5, 5.0},
            {"0012000006", "Olive oil", 29.5, 15.0},
            {"0012000007", "Chocolate milk", 32.5, 8.0},
    };

    /** {id, product id, dwell (ms), margin (m), title} of each promotion at the store. */
    static final Object[][] PROMOTIONS = {
            {1, "0012000003", 1000, 2.0, "Coffee: two for one"},
    };
    /** {coupon id, codes to hand out} at the store. */
    static final int[][] COUPONS = {{11, 100}, {12, 0}};

    /** Each product's position {x, y, z}, moved by PUT items. */
    private final Map<String, double[]> positions = new HashMap<>();
    /** "installation/coupon" of each claim made. */
    private final Set<String> claims = new HashSet<>();
    private final Map<Integer, Integer> codesLeft = new HashMap<>();

    SirlRetailService() {
        for (Object[] product : CATALOGUE) {
            positions.put((String) product[0], new double[]{(Double) product[2], (Double) product[3], 1.2});
        }
        for (int[] coupon : COUPONS) {
            codesLeft.put(coupon[0], coupon[1]);
        }
    }

    public static void register(StubServer server) {
        SirlRetailService service = new SirlRetailService();
        server.http().createContext(SirlMapService.BASE + "items", service);
        server.http().createContext(SirlMapService.BASE + "stores/", service);
        server.http().createContext(SirlMapService.BASE + "couponUsageLog/", service);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(SirlMapService.BASE.length());
        Map<String, String> query = SirlMapService.query(exchange.getRequestURI().getRawQuery());
        int mlId = query.containsKey("mlId") ? Integer.parseInt(query.get("mlId")) : -1;
        if (path.equals("items/someItems")) {
            String text = query.get("partialText").toLowerCase(Locale.US);
            JsonArray found = new JsonArray();
            for (Object[] product : CATALOGUE) {
                if (mlId == SirlMapService.ML_ID && ((String) product[1]).toLowerCase(Locale.US).contains(text)) {
                    found.add(storeProduct(product));
                }
            }
            StubServer.json(exchange, 200, found.toString());
        } else if (path.equals("items/getItemsFromProductIds")) {
            JsonArray matching = new JsonArray();
            JsonArray nonMatching = new JsonArray();
            for (JsonElement id : JsonParser.parseString(query.get("productIds")).getAsJsonArray()) {
                Object[] product = mlId == SirlMapService.ML_ID ? find(id.getAsString()) : null;
                if (product != null) {
                    matching.add(storeProduct(product));
                } else {
                    nonMatching.add(id);
                }
            }
            JsonObject result = new JsonObject();
            result.add("matchingProducts", matching);
            result.add("nonMatchingProductIds", nonMatching);
            StubServer.json(exchange, 200, result.toString());
        } else if (path.equals("items") && exchange.getRequestMethod().equals("GET")) {
            JsonObject where = JsonParser.parseString(query.get("filter")).getAsJsonObject().getAsJsonObject("where");
            JsonArray found = new JsonArray();
            Object[] product = find(where.get("productId").getAsString());
            if (product != null && where.get("mlId").getAsString().equals(Integer.toString(SirlMapService.ML_ID))) {
                found.add(storeProduct(product));
            }
            StubServer.json(exchange, 200, found.toString());
        } else if (path.equals("items") && exchange.getRequestMethod().equals("PUT")) {
            JsonObject item = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            Object[] product = find(item.get("productId").getAsString());
            if (product == null || item.get("mlId").getAsInt() != SirlMapService.ML_ID) {
                StubServer.json(exchange, 404, "{}");
                return;
            }
            positions.put((String) product[0], new double[]{item.get("xLoc").getAsDouble(),
                    item.get("yLoc").getAsDouble(), item.get("zLoc").getAsDouble()});
            StubServer.json(exchange, 200, storeProduct(product).toString());
        } else if (path.equals("stores/" + SirlMapService.ML_ID)) {
            JsonObject geopoint = new JsonObject();
            geopoint.addProperty("latitude", 50.85);
            geopoint.addProperty("longitude", 4.35);
            JsonObject store = new JsonObject();
            store.addProperty("id", SirlMapService.ML_ID);
            store.addProperty("companyId", 3);
            store.addProperty("name", "Stand-in store");
            store.addProperty("address", "1 Market Street");
            store.addProperty("promotionsUrl", "");
            store.add("geopoint", geopoint);
            StubServer.json(exchange, 200, store.toString());
        } else if (path.equals("stores/" + SirlMapService.ML_ID + "/v1/promotions")) {
            JsonArray promotions = new JsonArray();
            for (Object[] promotion : PROMOTIONS) {
                JsonObject json = new JsonObject();
                json.addProperty("id", (Integer) promotion[0]);
                json.addProperty("companyId", 3);
                json.addProperty("storeId", SirlMapService.ML_ID);
                json.addProperty("productId", (String) promotion[1]);
                json.addProperty("start", "2020-01-01T00:00:00.000Z");
                json.addProperty("expires", "2099-12-31T23:59:59.000Z");
                json.addProperty("requiredDwellDuration", (Integer) promotion[2]);
                json.addProperty("margin", (Double) promotion[3]);
                json.addProperty("title", (String) promotion[4]);
                json.addProperty("navigate", true);
                promotions.add(json);
            }
            StubServer.json(exchange, 200, promotions.toString());
        } else if (path.equals("couponUsageLog/checkEligible") && mlId == SirlMapService.ML_ID) {
            JsonArray coupons = new JsonArray();
            for (int[] coupon : COUPONS) {
                JsonObject json = new JsonObject();
                json.addProperty("couponId", coupon[0]);
                if (claims.contains(query.get("installationUuid") + "/" + coupon[0])) {
                    JsonObject usage = new JsonObject();
                    usage.addProperty("couponId", coupon[0]);
                    usage.addProperty("installationUuid", query.get("installationUuid"));
                    json.add("couponUsageLog", usage);
                }
                coupons.add(json);
            }
            StubServer.json(exchange, 200, coupons.toString());
        } else if (path.equals("couponUsageLog/claim") && mlId == SirlMapService.ML_ID) {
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
        } else {
            StubServer.json(exchange, 404, "{}");
        }
    }

    static Object[] find(String productId) {
        for (Object[] product : CATALOGUE) {
            if (product[0].equals(productId)) {
                return product;
            }
        }
        return null;
    }

    JsonObject storeProduct(Object[] product) {
        double[] position = positions.get((String) product[0]);
        JsonObject info = new JsonObject();
        info.addProperty("id", (String) product[0]);
        info.addProperty("name", (String) product[1]);
        JsonObject storeProduct = new JsonObject();
        storeProduct.addProperty("mlId", SirlMapService.ML_ID);
        storeProduct.addProperty("productId", (String) product[0]);
        storeProduct.addProperty("xLoc", position[0]);
        storeProduct.addProperty("yLoc", position[1]);
        storeProduct.addProperty("zLoc", position[2]);
        storeProduct.addProperty("isProductFeatured", false);
        storeProduct.add("product", info);
        return storeProduct;
    }
}
