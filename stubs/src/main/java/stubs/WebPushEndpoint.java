package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Web Push service: the host behind the endpoint URL of a browser's push
 * subscription. A plain HTTP server on loopback that takes each pushed message (a POST to the
 * subscription's endpoint path, its payload encrypted for the subscription) and keeps it as it
 * arrived: path, headers (TTL, Content-Encoding, Encryption, Crypto-Key, Authorization) and body.
 * It answers 201 Created like a push service that accepted the message. Point a subscription's
 * endpoint at {@code http://127.0.0.1:<port>/<any path>}.
 */
public class WebPushEndpoint {

    /**
     * One received push; header names are lower case.
     */
    public record Push(String path, Map<String, String> headers, byte[] body) {
    }

    private final HttpServer server;
    private final List<Push> received = new CopyOnWriteArrayList<>();

    public WebPushEndpoint(int port) throws IOException {
        server = StandInServer.start(new InetSocketAddress("127.0.0.1", port), null, exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                Map<String, String> headers = new HashMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
                Push push = new Push(exchange.getRequestURI().getPath(), headers, exchange.getRequestBody().readAllBytes());
                received.add(push);
                exchange.sendResponseHeaders(201, -1);
            }
            exchange.close();
        });
    }

    /**
     * The base URL of subscription endpoints on this server.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Push> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
