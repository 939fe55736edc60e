package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app and its SDKs call (README "Stand-ins"): the JDK's HttpServer on
 * 127.0.0.1 with a free port, one handler class per service, each under its own path. Started by the tests that
 * need it and by the start. Beside it an HttpsServer, for the services that must be reached over https, with a
 * self-signed certificate ({@link StubCertificate}); starting the server makes HttpsURLConnection trust it.
 */
public final class StubServer {
    private final HttpServer http;
    private final HttpsServer https;

    private StubServer(HttpServer http, HttpsServer https) {
        this.http = http;
        this.https = https;
    }

    public static StubServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SSLContext tls = StubCertificate.sslContext();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        StubServer server = new StubServer(http, https);
        // The services, one line each.
        // Xtra
        server.http().createContext("/xtra/", new XtraService());

        // SIRL
        SirlService.register(server);
        SirlMapService.register(server);
        SirlRetailService.register(server);

        // Media resolver
        server.https().createContext("/talbemex/", new ResolverService());

        // Consent
        http.createContext("/consent/", new ConsentService());

        // The app
        http.createContext("/bugsnag/", new BugsnagService());

        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return server;
    }

    /** The base address, e.g. {@code http://127.0.0.1:41234}. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public HttpServer http() {
        return http;
    }

    /** The base address of the https side, e.g. {@code https://127.0.0.1:41235}. */
    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public HttpsServer https() {
        return https;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The request body as it came. */
    public static byte[] bytes(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange), StandardCharsets.UTF_8);
    }

    /** The decoded pairs of a URL-encoded text (a query or a form body); a name without '=' has the value "". */
    public static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    /** The decoded query of the request. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        return form(exchange.getRequestURI().getRawQuery());
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
