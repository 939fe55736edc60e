package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the consent CDN and the consent logging API (README "Stand-ins"), under /consent/. A GET of a path
 * ending in otSDKStub.js answers the stub script and one ending in &lt;domain id&gt;.json that domain's data, from
 * the files in stubs/server/consent/ (404 for a domain it doesn't hold); any POST is a consent receipt, kept in
 * {@link #RECEIVED} for the tests to read.
 */
public final class ConsentService implements HttpHandler {

    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    private static final Path FILES = Paths.get("stubs", "server", "consent");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = FILES.resolve(path.substring(path.lastIndexOf('/') + 1));
        if ("POST".equals(exchange.getRequestMethod())) {
            RECEIVED.add(StubServer.body(exchange));
            StubServer.json(exchange, 200, "{\"receipt\":\"" + RECEIVED.size() + "\"}");
        } else if (path.endsWith("/otSDKStub.js")) {
            StubServer.send(exchange, 200, "text/javascript; charset=utf-8", Files.readAllBytes(FILES.resolve("otSDKStub.js")));
        } else if (path.endsWith(".json") && Files.isRegularFile(file)) {
            StubServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
        } else {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
