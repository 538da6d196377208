/*
 * Starts one origin that serves files from the temp directory, one purge endpoint and a debug-mode
 * server for all tests, then logs in as root. The server uses the purge endpoint as its CDN
 * invalidator. Each test writes a file, fetches it through the server and polls the cache header
 * until the stored copy is served, because storing happens after the first answer. The helpers
 * build the asset request with the Origin header the server needs, read the cache header and run a
 * revalidation job until its status is available.
 */
package info.quavilor.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OriginSite;
import stubs.PurgeEndpoint;

/**
 * Assets fetched through /asset/*url from the origin stand-in, stored and served again,
 * revalidated and cleaned up. The server runs in debug mode, which lets it fetch from this
 * machine, with the Node.js worker stand-in that every asset fetch needs connected.
 */
class AssetJobTest {
    @TempDir
    static Path files;
    private static OriginSite origin;
    private static PurgeEndpoint varnish;
    private static TestServer server;
    private static String site;
    private static String auth;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        origin = new OriginSite(new InetSocketAddress("127.0.0.1", 0), files, null);
        varnish = new PurgeEndpoint(new InetSocketAddress("127.0.0.1", 0), null);
        site = "http://127.0.0.1:" + origin.port();
        // The invalidator's location points at the local purge endpoint, so every CDN purge the
        // server sends is recorded in varnish.purges.
        server = TestServer.start("{\"debug\":true,\"nodeModules\":\"stubs/node-worker\","
                + "\"node\":{\"port\":" + TestServer.freePort() + ",\"runCommand\":\"node worker.js\"},"
                + "\"caching\":{\"cdnCaching\":true},"
                + "\"invalidator\":[{\"name\":\"varnish\",\"location\":\"http://127.0.0.1:" + varnish.port() + "/\"}]}");
        auth = server.loginRoot();
    }

    @AfterAll
    static void stop() {
        origin.stop();
        varnish.stop();
    }

    private static HttpResponse<String> asset(String file) throws Exception {
        // The whole origin URL follows /asset/, and the Origin header names the same site; without
        // that header the request is refused, as the last test checks.
        return server.send("GET", "/asset/" + site + "/" + file, null, "Origin", site);
    }

    private static String cache(HttpResponse<String> response) {
        // Gives null when the server set no such header.
        return response.headers().firstValue(QuavilorHttpHeader.CACHE.toString()).orElse(null);
    }

    /**
     * Starts a job for the given JSON filter and expects 202 with a statusId. It then polls the
     * job's status until it answers 200 and adds the id to the returned job, so callers can look
     * it up and delete it.
     */
    private static JsonObject revalidate(String filter) throws Exception {
        HttpResponse<String> started = server.send("POST", "/asset/revalidate", filter, "Authorization", auth);
        assertEquals(202, started.statusCode(), started.body());
        String id = JsonParser.parseString(started.body()).getAsJsonObject().get("statusId").getAsString();
        // The job's status reaches the job map through the state service, i.e. asynchronously.
        HttpResponse<String> status;
        // The request is sent before the counter is checked, so up to 101 requests and about ten
        // seconds of sleeping pass before the assertion below.
        for (int i = 0; (status = server.send("GET", "/asset/revalidate/" + id, null, "Authorization", auth))
                .statusCode() != 200 && i < 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(200, status.statusCode(), status.body());
        JsonObject job = JsonParser.parseString(status.body()).getAsJsonObject();
        job.addProperty("id", id);
        return job;
    }

    @Test
    void assetIsFetchedStoredAndRevalidatedAfterItsOriginChanged() throws Exception {
        Files.writeString(files.resolve("style.css"), "body{color:red}");
        HttpResponse<String> first = asset("style.css");
        assertEquals(200, first.statusCode(), first.body());
        assertEquals("body{color:red}", first.body());
        // The first fetch is answered by the origin, and the .css file is served as text/css.
        assertEquals("ORIGIN", cache(first));
        assertEquals("text/css", first.headers().firstValue("Content-Type").orElse(null));

        HttpResponse<String> stored;
        // Up to 51 requests 100 ms apart, because the stored copy appears only after the first
        // answer.
        for (int i = 0; !"STORAGE".equals(cache(stored = asset("style.css"))) && i < 50; i++) {
            Thread.sleep(100);
        }
        assertEquals("STORAGE", cache(stored));
        assertEquals("body{color:red}", stored.body());
        String key = stored.headers().firstValue("Surrogate-Key").orElse("");
        // The Surrogate-Key header holds space-separated keys; the second one is used below as the
        // asset's own key.
        assertTrue(key.contains("/test/asset/"), key);
        assertTrue(stored.headers().firstValue("Cache-Control").orElse("").startsWith("public,max-age="));

        // the asset's record, which revalidation jobs select, is written after the stored copy
        for (int i = 0; !server.send("GET", "/db/speedKit.Asset/count?q=%7B%7D", null, "Authorization", auth).body()
                .contains("\"count\":1") && i < 50; i++) {
            Thread.sleep(100);
        }
        Files.writeString(files.resolve("style.css"), "body{color:blue}");
        // The job's filter names this one asset, and the job must finish with exactly one asset
        // counted.
        JsonObject job = revalidate("{\"purge\":false,\"urls\":[\"" + site + "/style.css\"]}");
        assertEquals("FINISHED", job.get("state").getAsString());
        assertEquals(1, job.get("assetCount").getAsInt());

        HttpResponse<String> revalidated = asset("style.css");
        assertEquals("STORAGE", cache(revalidated));
        assertEquals("body{color:blue}", revalidated.body());
        String assetKey = key.split(" ")[1];
        // The purge endpoint must have received a purge whose Surrogate-Key is the asset key taken
        // from the stored copy.
        assertTrue(varnish.purges.stream().anyMatch(p -> assetKey.equals(p.header("Surrogate-Key"))), varnish.purges.toString());
        // The filter is checked for the https form of the asset URL, while the asset itself was
        // fetched over http.
        String bloomKey = "https://127.0.0.1:" + origin.port() + "/style.css";
        assertTrue(CdnAndSpeedKitTest.holds(server.send("GET", "/bloomfilter", null).body(), bloomKey));

        HttpResponse<String> jobs = server.send("GET", "/asset/revalidate?state=finished", null, "Authorization", auth);
        assertTrue(JsonParser.parseString(jobs.body()).getAsJsonObject().has(job.get("id").getAsString()), jobs.body());
        assertEquals(204, server.send("DELETE", "/asset/revalidate/" + job.get("id").getAsString(), null,
                "Authorization", auth).statusCode());
        // Without an Authorization header, starting a job is answered with 466.
        assertEquals(466, server.send("POST", "/asset/revalidate", "{}").statusCode());
    }

    @Test
    void cleanUpRemovesAssetsNoClientHolds() throws Exception {
        Files.writeString(files.resolve("app.js"), "var a = 1;");
        assertEquals("ORIGIN", cache(asset("app.js")));
        HttpResponse<String> stored;
        for (int i = 0; !"STORAGE".equals(cache(stored = asset("app.js"))) && i < 50; i++) {
            Thread.sleep(100);
        }
        assertEquals("STORAGE", cache(stored));

        // Read assets are known to the bloom filter, so the clean-up keeps them until it is flushed.
        assertEquals(202, server.send("POST", "/asset/cleanUp", "", "Authorization", auth, "Content-Type", "text/plain")
                .statusCode());
        // The half second gives the clean-up time to run, and the asset must still come from
        // storage afterwards.
        Thread.sleep(500);
        assertEquals("STORAGE", cache(asset("app.js")));
        // flush=true empties the bloom filter, so the next clean-up finds no client holding the
        // asset.
        assertEquals(204, server.send("DELETE", "/bloomfilter?flush=true", null, "Authorization", auth).statusCode());
        assertEquals(202, server.send("POST", "/asset/cleanUp", "", "Authorization", auth, "Content-Type", "text/plain")
                .statusCode());
        HttpResponse<String> again = null;
        // Up to 150 tries 100 ms apart. A request that fails with an IOException leaves again at
        // its previous value, and the loop goes on.
        for (int i = 0; (again == null || !"ORIGIN".equals(cache(again))) && i < 150; i++) {
            Thread.sleep(100);
            try {
                again = asset("app.js");
            } catch (IOException e) {
                // the stored copy was deleted while it was being sent
            }
        }
        assertEquals("ORIGIN", cache(again));
        assertEquals("var a = 1;", again.body());
    }

    @Test
    void assetRequestsAreRefusedWithoutOriginAndForThisMachineOutsideDebug() throws Exception {
        Files.writeString(files.resolve("a.txt"), "text");
        // With no Origin header the request is refused even though the file exists.
        assertEquals(403, server.send("GET", "/asset/" + site + "/a.txt", null).statusCode());
        // A file the origin does not have gives 404.
        assertEquals(404, asset("missing.css").statusCode());

        // The shared server is not in debug mode, so it refuses to fetch from a loopback origin
        // and says so in the body.
        TestServer plain = TestServer.shared();
        HttpResponse<String> blocked = plain.send("GET", "/asset/" + site + "/a.txt", null, "Origin", site);
        assertEquals(403, blocked.statusCode(), blocked.body());
        assertTrue(blocked.body().contains("internal addresses"), blocked.body());
    }
}
