/*
 * Exercises runtime features over HTTP. It covers config updates guarded by a revision and their
 * effect on allowed origins, IP rate limiting with the banned list, metrics counters and an access
 * log file with queued writes, and access and app logs stored as queryable classes. Tests that
 * change server-wide limits or logging start their own server. The config test runs on the shared
 * server and sets whitelistedDomains back to a wildcard at its end, so requests from any origin
 * are accepted again.
 */
package info.quavilor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runtime configuration, rate limiting, metrics, request and app logging, and queued writes.
 */
class RuntimeTest {
    private static final String TODO = "{\"class\":\"/db/Todo\",\"superClass\":\"/db/Object\","
            + "\"fields\":{\"name\":{\"name\":\"name\",\"type\":\"/db/String\"}}}";

    @Test
    void configurationUpdateNeedsTheRevisionAndReachesTheServices() throws Exception {
        TestServer server = TestServer.shared();
        String auth = server.loginRoot();
        JsonObject config = json(server.send("GET", "/config", null, "Authorization", auth));
        // The update must send this revision in If-Match.
        String revision = config.get("revision").getAsString();
        JsonArray domains = new JsonArray();
        domains.add("app.example");
        config.add("whitelistedDomains", domains);

        // A revision that does not match is refused with 400, and an update without Authorization
        // is refused even with the right revision.
        assertEquals(400, server.send("PUT", "/config", config.toString(), "Authorization", auth,
                "If-Match", "\"stale\"").statusCode());
        assertEquals(466, server.send("PUT", "/config", config.toString(), "If-Match", "\"" + revision + "\"").statusCode());
        HttpResponse<String> updated = server.send("PUT", "/config", config.toString(), "Authorization", auth,
                "If-Match", "\"" + revision + "\"");
        assertEquals(200, updated.statusCode(), updated.body());
        // Each accepted update gives the configuration a new revision.
        assertTrue(!json(updated).get("revision").getAsString().equals(revision));

        // Once only app.example is allowed, a request from another origin gets 403, and an allowed
        // one has its origin echoed in Access-Control-Allow-Origin.
        assertEquals(403, server.send("GET", "/version", null, "Origin", "https://evil.example").statusCode());
        HttpResponse<String> allowed = server.send("GET", "/version", null, "Origin", "https://app.example");
        assertEquals(200, allowed.statusCode());
        assertEquals("https://app.example", allowed.headers().firstValue("Access-Control-Allow-Origin").get());

        // Rereads the config to get its new revision before setting the wildcard back.
        JsonObject current = json(server.send("GET", "/config", null, "Authorization", auth));
        current.add("whitelistedDomains", JsonParser.parseString("[\"*\"]"));
        assertEquals(200, server.send("PUT", "/config", current.toString(), "Authorization", auth,
                "If-Match", "\"" + current.get("revision").getAsString() + "\"").statusCode());
    }

    @Test
    void clientsOverTheThresholdAreBannedUntilUnbanned() throws Exception {
        // Threshold 3 within a window of 60: three requests from one client pass and the fourth is
        // refused with 429.
        TestServer server = TestServer.start("{\"rateLimiting\":{\"enabled\":true,\"threshold\":3,\"window\":60}}");
        // The client address is taken from X-Forwarded-For, so a different forwarded address is
        // counted separately and is still served.
        String client = "203.0.113.7";
        for (int i = 0; i < 3; i++) {
            assertEquals(200, server.send("GET", "/version", null, "X-Forwarded-For", client).statusCode());
        }
        assertEquals(429, server.send("GET", "/version", null, "X-Forwarded-For", client).statusCode());
        assertEquals(200, server.send("GET", "/version", null, "X-Forwarded-For", "203.0.113.8").statusCode());
        // GET /banned answers 429 for a banned address and 204 once it is unbanned; unbanning
        // needs root authorization.
        assertEquals(429, server.send("GET", "/banned?ip=" + client, null).statusCode());

        String auth = server.loginRoot();
        assertEquals(466, server.send("DELETE", "/banned?ip=" + client, null).statusCode());
        assertEquals(204, server.send("DELETE", "/banned?ip=" + client, null, "Authorization", auth).statusCode());
        assertEquals(204, server.send("GET", "/banned?ip=" + client, null).statusCode());
        assertEquals(200, server.send("GET", "/version", null, "X-Forwarded-For", client).statusCode());
    }

    @Test
    void metricsCountTheRequestsAndWritesAreQueued(@TempDir Path dir) throws Exception {
        // A free port and a file URI for the access log, so the log goes to a file this test can
        // read.
        Path accessLog = dir.resolve("access.log");
        TestServer server = TestServer.start("{\"metrics\":{\"enabled\":true},\"queueing\":{\"enabled\":true},"
                + "\"http\":{\"port\":" + TestServer.freePort() + ",\"logging\":\"" + accessLog.toUri() + "\"}}");
        String auth = server.loginRoot();
        server.send("PUT", "/schema/Todo", TODO, "Authorization", auth);
        // With queueing enabled each write still answers 201, and the sorted query afterwards sees
        // all five, with n4 last.
        for (int i = 0; i < 5; i++) {
            assertEquals(201, server.send("POST", "/db/Todo", "{\"name\":\"n" + i + "\"}", "Authorization", auth).statusCode());
        }
        JsonArray todos = JsonParser.parseString(server.send("GET", "/db/Todo/query?q=%7B%7D&sort=%7B%22name%22:1%7D",
                null, "Authorization", auth).body()).getAsJsonArray();
        assertEquals(5, todos.size());
        assertEquals("n4", todos.get(4).getAsJsonObject().get("name").getAsString());

        JsonObject metrics = json(server.send("GET", "/metrics", null));
        // The write meter counts exactly the five POSTs; the query meter must have counted at
        // least the one query.
        assertEquals(5, metrics.getAsJsonObject("meters").getAsJsonObject("req.write.throughput").get("count").getAsInt());
        assertTrue(metrics.getAsJsonObject("meters").getAsJsonObject("req.query.throughput").get("count").getAsInt() >= 1);

        // The log file may be written after the responses arrive, hence the wait; it must contain
        // the request line and status of a POST.
        String lines = awaitContent(accessLog);
        assertTrue(lines.contains("\"POST /v1/db/Todo HTTP/1.1\" 201"), lines);
    }

    @Test
    void accessAndAppLogsAreStoredAndQueried() throws Exception {
        TestServer server = TestServer.shared();
        String auth = server.loginRoot();
        server.send("GET", "/version?marker=1", null);
        // Instant.now() prints an ISO-8601 timestamp for the entry's date.
        String entry = "{\"date\":\"" + Instant.now() + "\",\"level\":\"info\",\"message\":\"hello\"}";
        assertEquals(201, server.send("POST", "/db/logs.AppLog", entry, "Authorization", auth).statusCode());
        // Gives the server half a second to store the access log entry of the marker request
        // before querying it.
        Thread.sleep(500);

        JsonArray app = JsonParser.parseString(server.send("GET", "/db/logs.AppLog/query?q=%7B%22message%22:%22hello%22%7D",
                null, "Authorization", auth).body()).getAsJsonArray();
        assertEquals(1, app.size());
        // The access log stores the url with the /v1 prefix and the query string, and the marker
        // picks out this one request.
        JsonArray access = JsonParser.parseString(server.send("GET",
                "/db/logs.AccessLog/query?q=%7B%22url%22:%22/v1/version?marker=1%22%7D", null, "Authorization", auth).body())
                .getAsJsonArray();
        assertEquals(1, access.size());
        assertEquals(200, access.get(0).getAsJsonObject().get("status").getAsInt());
        // Reading the access log needs authorization.
        assertEquals(466, server.send("GET", "/db/logs.AccessLog/query?q=%7B%7D", null).statusCode());
    }

    /**
     * Waits up to 50 × 100 ms for the file to exist and be non-empty, then reads it either way; if
     * the file is still missing, readString throws.
     */
    private static String awaitContent(Path file) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (Files.exists(file) && Files.size(file) > 0) {
                break;
            }
            Thread.sleep(100);
        }
        return Files.readString(file);
    }

    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
