package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the purge endpoints of CDNs and reverse proxies (a Varnish cache, the Fastly API,
 * the edge purge endpoint): an HTTP, or HTTPS with a given SSL context, server that records every
 * request it is sent (method, path, headers, body) and answers it with 200. What it was asked to
 * purge is read from the records.
 */
public class PurgeEndpoint {

    /**
     * One recorded request; header names are lower case.
     */
    public static class Purge {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Purge(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase());
            return values == null ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers + " " + body;
        }
    }

    public final List<Purge> purges = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * Starts the endpoint on the address (port 0 picks a free port); ssl null serves plain HTTP.
     */
    public PurgeEndpoint(InetSocketAddress address, SSLContext ssl) throws IOException {
        server = StandInServer.start(address, ssl, this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> headers = new TreeMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values));
            purges.add(new Purge(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), headers, body));
            exchange.sendResponseHeaders(200, -1);
        }
    }
}
