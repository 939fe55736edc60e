package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the media SDK's resolver service (com.talbemex), served on the https side under /talbemex/:
 * {@code POST /talbemex/api/v2/payoffcpm/<payload path>?clientdata=<version>}. It checks the Authorization
 * header, {@code <user>:<Base64 HMAC-SHA512 under the password of "POST\n<Date>\n<Content-Type>\n<length>\n<path?query>">},
 * for the one account of its data file (401 otherwise), and answers the payoffs that the data file
 * ({@code stubs/server/talbemex-resolver.json}) holds for the payload, or its "unknown" answer. The values of
 * EAN and UPC payloads arrive hex-encoded, a byte per digit.
 */
final class ResolverService implements HttpHandler {
    private static final String PREFIX = "/talbemex/api/v2/payoffcpm/";

    private final JSONObject data;

    ResolverService() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/talbemex-resolver.json")),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/server/talbemex-resolver.json", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = StubServer.body(exchange);
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubServer.send(exchange, 405, "text/plain", new byte[0]);
            } else if (!authorized(exchange, body, path + (query == null ? "" : "?" + query))) {
                StubServer.send(exchange, 401, "text/plain", new byte[0]);
            } else if (!path.startsWith(PREFIX) || path.length() == PREFIX.length()) {
                StubServer.send(exchange, 400, "text/plain", new byte[0]);
            } else {
                answer(exchange, path.substring(PREFIX.length()));
            }
        } catch (JSONException | GeneralSecurityException e) {
            StubServer.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange exchange, String body, String pathAndQuery)
            throws JSONException, GeneralSecurityException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject account = data.getJSONObject("account");
        if (header == null || date == null || type == null || !header.startsWith(account.getString("user") + ":")) {
            return false;
        }
        String signed = "POST\n" + date + "\n" + type + "\n" + body.getBytes(StandardCharsets.UTF_8).length + "\n" + pathAndQuery;
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(account.getString("password").getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return header.substring(header.indexOf(':') + 1).equals(expected);
    }

    private void answer(HttpExchange exchange, String payloadPath) throws IOException, JSONException {
        JSONObject payoffs = data.getJSONObject("payoffs");
        JSONObject entry = data.getJSONObject("unknown");
        for (Iterator<String> keys = payoffs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (onTheWire(key).equals(payloadPath)) {
                entry = payoffs.getJSONObject(key);
            }
        }
        JSONObject response = new JSONObject(entry.toString());
        response.put("Result", "OK");
        response.put("PayloadPath", payloadPath);

        byte[] json = response.toString().getBytes(StandardCharsets.UTF_8);
        String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encodings != null && encodings.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(zipped)) {
                out.write(json);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            json = zipped.toByteArray();
        }
        StubServer.send(exchange, 200, "application/json; charset=utf-8", json);
    }

    /** The form a payload path travels in: an EAN or UPC value hex-encoded, a byte per digit. */
    private static String onTheWire(String payloadPath) {
        String[] parts = payloadPath.split("[.]", 5);
        if (parts.length != 5 || !"ISO".equals(parts[0]) || !parts[1].matches("EAN13|EAN8|UPCA|UPCE")) {
            return payloadPath;
        }
        StringBuilder hex = new StringBuilder();
        for (char c : parts[4].toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + "." + hex;
    }
}
