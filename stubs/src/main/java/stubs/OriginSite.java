package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for an asset origin web site (the sites whose files the server fetches through
 * /asset/*url): serves the files of one folder over HTTP, or HTTPS with a given SSL context, for
 * GET and HEAD. Each answer carries an ETag (hash of the content), Last-Modified (the file's
 * time) and a Content-Type guessed from the name; If-None-Match or If-Modified-Since that still
 * match answer 304. Missing files answer 404.
 */
public class OriginSite {
    protected final Path root;
    private final HttpServer server;

    /**
     * Starts the site on the address (port 0 picks a free port); ssl null serves plain HTTP.
     */
    public OriginSite(InetSocketAddress address, Path root, SSLContext ssl) throws IOException {
        this.root = root;
        server = StandInServer.start(address, ssl, this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The file that answers a request path; null when there is none.
     */
    protected Path resolve(String path) {
        Path file = root.resolve(path.substring(1)).normalize();
        return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
    }

    /**
     * Adds further headers for a file that is served.
     */
    protected void addHeaders(HttpExchange exchange, Path file) throws IOException {
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            Path file = resolve(exchange.getRequestURI().getPath());
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] content = Files.readAllBytes(file);
            String etag = "\"" + hash(content) + "\"";
            Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            addHeaders(exchange, file);

            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            boolean unchanged = ifNoneMatch != null ? ifNoneMatch.contains(etag)
                    : ifModifiedSince != null && !modified.isAfter(
                            DateTimeFormatter.RFC_1123_DATE_TIME.parse(ifModifiedSince, Instant::from));
            if (unchanged) {
                exchange.sendResponseHeaders(304, -1);
            } else if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }
    }

    private static String hash(byte[] content) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
