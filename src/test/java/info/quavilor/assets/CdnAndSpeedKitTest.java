/*
 * Starts the server in its own process, registers three purge endpoints as invalidators and adds
 * an https host serving two script versions, then waits until the server answers. The first test
 * creates objects, reads them anonymously so they are cached, and updates them. It then waits for
 * purges of each changed key at all three endpoints and checks the bloom filter in every response
 * that carries it. The second test creates an installation and fetches the install script and
 * worker built from the downloaded files. holds decodes the filter's JSON form into a
 * BloomFilterMemory, await polls an endpoint's recorded purges, and send issues every request
 * against base.
 */
package info.quavilor.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.LaunchedServer;
import info.quavilor.launcher.TestServer;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.HashProvider;
import quavilor.bloomfilter.memory.BloomFilterMemory;
import stubs.PurgeEndpoint;
import stubs.SpeedKitDownloads;

/**
 * CDN purges through the three invalidators and the Speed Kit scripts, through the server started
 * by the Launcher. The Fastly API and the Speed Kit download host are fixed in the code, so the
 * server runs as its own JVM whose jdk.net.hosts.file maps them to the stand-ins' loopback
 * addresses and whose trust store holds the stand-ins' certificate (made here with keytool).
 */
class CdnAndSpeedKitTest {
    @TempDir
    static Path dir;
    private static Process server;
    private static String base;
    private static PurgeEndpoint varnish;
    private static PurgeEndpoint fastly;
    private static PurgeEndpoint edge;
    private static SpeedKitDownloads downloads;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt's upper bound is exclusive, so the third octet runs from 1 to 254 and the last
        // from 2 to 254. The address is therefore never in 127.0.0.x, where the other endpoints
        // listen. The two https stubs both bind port 443 on these addresses.
        String fastlyAddress = "127.0." + random.nextInt(1, 255) + "." + random.nextInt(2, 255);
        String downloadsAddress = "127.0." + random.nextInt(1, 255) + "." + random.nextInt(2, 255);
        // One certificate names both host names, and its SSLContext is shared by the two https
        // stubs.
        SSLContext ssl = LaunchedServer.certificate(dir, "dns:api.fastly.com,dns:downloads.example");

        varnish = new PurgeEndpoint(new InetSocketAddress("127.0.0.1", 0), null);
        edge = new PurgeEndpoint(new InetSocketAddress("127.0.0.1", 0), null);
        fastly = new PurgeEndpoint(new InetSocketAddress(fastlyAddress, 443), ssl);
        Path files = dir.resolve("downloads");
        // Each file carries its version in its text, which the second test matches exactly.
        for (String version : List.of("2.9.0", "2.10.1")) {
            Files.createDirectories(files.resolve("speed-kit/" + version));
            Files.writeString(files.resolve("speed-kit/" + version + "/sw.js"), "/* sw " + version + " */");
            Files.writeString(files.resolve("speed-kit/" + version + "/snippet.js"), "/* snippet " + version + " */");
        }
        downloads = new SpeedKitDownloads(new InetSocketAddress(downloadsAddress, 443), files, ssl);

        int port = TestServer.freePort();
        // Configures three invalidators. The one named varnish has a location, the one named
        // fastly has only a service id and key, and a nameless one has only a location, which the
        // edge endpoint serves. apiBasePath /v1 becomes part of base.
        Path config = LaunchedServer.writeConfig(dir, "{\"app\":\"cdn\",\"secret\":\"cdn-secret\",\"apiBasePath\":\"/v1\","
                + "\"http\":{\"port\":" + port + "},\"events\":{\"enabled\":true},"
                + "\"caching\":{\"cdnCaching\":true,\"queryCaching\":true},\"invalidator\":["
                + "{\"name\":\"varnish\",\"location\":\"http://127.0.0.1:" + varnish.port() + "/\"},"
                + "{\"name\":\"fastly\",\"serviceId\":\"svc1\",\"apiKey\":\"key1\"},"
                + "{\"location\":\"http://127.0.0.1:" + edge.port() + "/\"}]}");
        // hostOptions gives the launched JVM the name-to-address lines, so it reaches the https
        // stubs under their host names.
        server = LaunchedServer.launch(dir, LaunchedServer.hostOptions(dir,
                fastlyAddress + " api.fastly.com\n" + downloadsAddress + " downloads.example\n"),
                "--config", config.toString());
        base = "http://127.0.0.1:" + port + "/v1";
        // Returns only once the server answers at base, before any test runs.
        LaunchedServer.awaitStatus(server, dir, base);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        LaunchedServer.stop(server);
        // Fields still null because start failed early are skipped.
        for (PurgeEndpoint endpoint : Arrays.asList(varnish, fastly, edge)) {
            if (endpoint != null) {
                endpoint.stop();
            }
        }
        if (downloads != null) {
            downloads.stop();
        }
    }

    @Test
    void writeOfCachedObjectAndQueryPurgesEveryCdnAndMarksTheBloomFilter() throws Exception {
        String root = login();
        // Creates a class with one string field; t1 and t2 are instances of it.
        assertEquals(200, send("PUT", "/schema/Thing", "{\"class\":\"/db/Thing\",\"fields\":{\"name\":{\"type\":"
                + "\"/db/String\"}},\"acl\":{\"load\":{},\"query\":{},\"insert\":{},\"update\":{},\"delete\":{}}}", root)
                .statusCode());
        assertEquals(201, send("POST", "/db/Thing", "{\"id\":\"/db/Thing/t1\",\"name\":\"a\"}", root).statusCode());
        assertEquals(201, send("POST", "/db/Thing", "{\"id\":\"/db/Thing/t2\",\"name\":\"x\"}", root).statusCode());

        // Anonymous reads are cached answers: public, with the surrogate keys the purges name.
        HttpResponse<String> read = send("GET", "/db/Thing/t1", null, null);
        assertTrue(read.headers().firstValue("Cache-Control").orElse("").startsWith("public,max-age="));
        assertTrue(read.headers().firstValue("Surrogate-Key").orElse("").contains("/cdn/db/Thing/t1"));
        // The ETag is the object's version in quotes, and a new object starts at 1.
        assertEquals("\"1\"", read.headers().firstValue("ETag").orElse(null));
        // The query matches t1 only, so its cached result changes once t1 is renamed.
        String query = "/db/Thing/query?q=" + URLEncoder.encode("{\"name\":\"a\"}", StandardCharsets.UTF_8);
        assertEquals(200, send("GET", query, null, null).statusCode());

        HttpResponse<String> filter = send("GET", "/bloomfilter", null, null);
        String etag = filter.headers().firstValue("ETag").orElseThrow();
        assertTrue(filter.headers().firstValue("Surrogate-Key").orElse("").contains("/cdn/bloomfilter"));
        // Nothing has been written since the reads, so t1 is not in the filter yet.
        assertFalse(holds(filter.body(), "/db/Thing/t1"));
        // An unchanged filter requested with its ETag in If-None-Match answers 304.
        assertEquals(304, send("GET", "/bloomfilter", null, null, "If-None-Match", etag).statusCode());

        // t1 leaves the cached query's result; t2 was never read.
        assertEquals(200, send("PUT", "/db/Thing/t1", "{\"id\":\"/db/Thing/t1\",\"name\":\"b\"}", root,
                "If-Match", "*").statusCode());
        assertEquals(200, send("PUT", "/db/Thing/t2", "{\"id\":\"/db/Thing/t2\",\"name\":\"y\"}", root,
                "If-Match", "*").statusCode());

        // Three keys must reach every endpoint: object t1, the query's key and the bloom filter's
        // own key, since the filter changes once t1 enters it.
        for (String key : List.of("/cdn/db/Thing/t1", "/cdn/db/Thing/query", "/cdn/bloomfilter")) {
            // This endpoint expects a PURGE request carrying the key in the Surrogate-Key header.
            await(varnish, p -> p.method.equals("PURGE") && key.equals(p.header("Surrogate-Key")));
            // The fastly endpoint expects a POST to the configured service's purge path, with the
            // configured key in Fastly-Key and the surrogate key in the body's surrogate_keys
            // array.
            await(fastly, p -> p.method.equals("POST") && p.path.equals("/service/svc1/purge")
                    && "key1".equals(p.header("Fastly-Key"))
                    && JsonParser.parseString(p.body).getAsJsonObject().getAsJsonArray("surrogate_keys").toString()
                            .contains("\"" + key + "\""));
            // The edge endpoint expects a POST whose path is /app/cdn/purge/ followed by the
            // URL-encoded key.
            await(edge, p -> p.method.equals("POST")
                    && p.path.equals("/app/cdn/purge/" + URLEncoder.encode(key, StandardCharsets.UTF_8)));
        }

        filter = send("GET", "/bloomfilter", null, null);
        // The changed filter comes with a new ETag.
        assertNotEquals(etag, filter.headers().firstValue("ETag").orElseThrow());
        assertTrue(holds(filter.body(), "/db/Thing/t1"));
        // A query is held as its class name followed by its JSON filter.
        assertTrue(holds(filter.body(), "Thing{\"name\":\"a\"}"));
        // t2 was written but never read, so it stays out of the filter.
        assertFalse(holds(filter.body(), "/db/Thing/t2"));
        // The same filter also comes in the /connect answer and in a new transaction's answer. The
        // expiration list that root may read also names t1.
        JsonObject connect = JsonParser.parseString(send("GET", "/connect", null, null).body()).getAsJsonObject();
        assertTrue(holds(connect.get("bloomFilter").toString(), "/db/Thing/t1"));
        HttpResponse<String> transaction = send("POST", "/transaction", null, root);
        assertEquals(201, transaction.statusCode());
        assertTrue(holds(transaction.body(), "/db/Thing/t1"));
        assertTrue(send("GET", "/bloomfilter/expirations", null, root).body().contains("\"/db/Thing/t1\""));
    }

    @Test
    void speedKitInstallScriptAndServiceWorkerComeFromTheDownloadHost() throws Exception {
        String root = login();
        HttpResponse<String> created = send("POST", "/db/speedKit.Installation", "{\"domain\":\"shop.example\","
                + "\"status\":\"active\",\"config\":\"var speedKit = {sw: '/sw.js'};\"}", root);
        assertEquals(201, created.statusCode(), created.body());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        // The key is the last path segment of the new installation's id.
        String key = id.substring(id.lastIndexOf('/') + 1);

        HttpResponse<String> install = send("GET", "/speedkit/install?d=shop.example", null, null);
        assertEquals(200, install.statusCode(), install.body());
        // The script is the installation's config with r and the newest version added to the
        // worker path, then a blank line and that version's snippet. 2.10.1 is chosen although
        // "2.9.0" sorts after it as text, so a plain string comparison would not give this result.
        assertEquals("var speedKit = {sw: '/sw.js?r=" + key + "&v=2.10.1'};\n\n/* snippet 2.10.1 */", install.body());
        String etag = install.headers().firstValue("ETag").orElseThrow();
        assertTrue(install.headers().firstValue("Cache-Control").orElse("").contains("sw-max-age="));
        assertEquals(304, send("GET", "/speedkit/install?d=shop.example", null, null, "If-None-Match", etag).statusCode());
        // No installation exists for that domain.
        assertEquals(404, send("GET", "/speedkit/install?d=other.example", null, null).statusCode());

        // latest resolves to the same newest version as the install script.
        HttpResponse<String> sw = send("GET", "/speedkit/sw?r=" + key + "&v=latest", null, null);
        assertEquals(200, sw.statusCode(), sw.body());
        assertEquals("/* sw 2.10.1 */", sw.body());
        assertEquals("/* sw 2.9.0 */", send("GET", "/speedkit/sw?r=" + key + "&v=2.9.0", null, null).body());
        // Without v the worker answers 404, and without r it answers 400.
        assertEquals(404, send("GET", "/speedkit/sw?r=" + key, null, null).statusCode());
        assertEquals(400, send("GET", "/speedkit/sw?v=latest", null, null).statusCode());
    }

    /**
     * Whether the bloom filter in its JSON form reports the key as contained.
     */
    static boolean holds(String filterJson, String key) {
        // Rebuilds the filter from m, k and the hash method, so positions are computed as the
        // server computes them.
        JsonObject json = JsonParser.parseString(filterJson).getAsJsonObject();
        BloomFilterMemory<String> filter = new BloomFilterMemory<>(new FilterBuilder().size(json.get("m").getAsInt())
                .hashes(json.get("k").getAsInt())
                .hashFunction(HashProvider.HashMethod.valueOf(json.get("hashMethod").getAsString())));
        // BitSet.valueOf reads bit n from bit n % 8 of byte n / 8, which is the layout of the JSON
        // bits, so each decoded bit lines up with its filter position.
        filter.setBitSet(BitSet.valueOf(Base64.getDecoder().decode(json.get("bits").getAsString())));
        return filter.contains(key);
    }

    private static void await(PurgeEndpoint endpoint, Predicate<PurgeEndpoint.Purge> purge) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds for each expected purge.
        for (int i = 0; i < 100 && endpoint.purges.stream().noneMatch(purge); i++) {
            Thread.sleep(50);
        }
        // The recorded purges serve as the failure message.
        assertTrue(endpoint.purges.stream().anyMatch(purge), endpoint.purges.toString());
    }

    private static String login() throws Exception {
        HttpResponse<String> login = send("POST", "/db/User/login", "{\"username\":\"root\",\"password\":\"root\"}", null);
        assertEquals(200, login.statusCode(), login.body());
        // The token header is sent back as the Authorization value, prefixed with "BAT ".
        return "BAT " + login.headers().firstValue(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).orElseThrow();
    }

    /**
     * Extra headers come as alternating name and value arguments.
     */
    private static HttpResponse<String> send(String method, String path, String body, String auth, String... headers)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (auth != null) {
            request.header("Authorization", auth);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
