package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Bugsnag's notify and sessions endpoints (README "Stand-ins"), under /bugsnag/: it takes each
 * report or session payload (a POST), keeps it in {@link #RECEIVED} for the tests to read, and accepts it, as the
 * service does, with 202.
 */
public final class BugsnagService implements HttpHandler {

    public static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StubServer.body(exchange);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post) {
            RECEIVED.add(body);
        }
        StubServer.send(exchange, post ? 202 : 405, "text/plain", new byte[0]);
    }
}
