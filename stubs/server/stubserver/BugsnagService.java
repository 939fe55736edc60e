package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for Bugsnag's notify and sessions endpoints (README "Stand-ins"), under /bugsnag/: it takes each
 * report or session payload (a POST) and accepts it, as the service does, with 202.
 */
public final class BugsnagService implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServer.body(exchange);
        StubServer.send(exchange, "POST".equals(exchange.getRequestMethod()) ? 202 : 405, "text/plain", new byte[0]);
    }
}
