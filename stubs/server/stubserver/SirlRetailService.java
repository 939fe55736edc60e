package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the SIRL retail backend (README "Stand-ins"), under the SIRL base {@code /sirl/1/}: its own small
 * catalogue of products placed on the shelves of {@link SirlMapService}'s floor plan, answering
 * {@code items/someItems} (products whose name holds the text) and {@code items/getItemsFromProductIds}.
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

    public static void register(StubServer server) {
        SirlRetailService service = new SirlRetailService();
        server.http().createContext(SirlMapService.BASE + "items", service);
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

    static JsonObject storeProduct(Object[] product) {
        JsonObject info = new JsonObject();
        info.addProperty("id", (String) product[0]);
        info.addProperty("name", (String) product[1]);
        JsonObject storeProduct = new JsonObject();
        storeProduct.addProperty("mlId", SirlMapService.ML_ID);
        storeProduct.addProperty("productId", (String) product[0]);
        storeProduct.addProperty("xLoc", (Double) product[2]);
        storeProduct.addProperty("yLoc", (Double) product[3]);
        storeProduct.addProperty("zLoc", 1.2);
        storeProduct.addProperty("isProductFeatured", false);
        storeProduct.add("product", info);
        return storeProduct;
    }
}
