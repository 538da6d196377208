/*
 * Starts a redis-server on a free local port with persistence turned off. It then starts a
 * TestServer that keeps its state and bloom filter there, and launches a second server as its own
 * process on its own host name, with the same Redis and the first server's MongoDB for data and
 * files. The tests write through one server and read through the other, using await wherever a
 * change travels through Redis. Setup order matters: Redis must accept connections before either
 * server is configured to use it, and the second server's config needs the first one's MongoDB
 * address.
 */
package info.quavilor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.LaunchedServer;
import info.quavilor.launcher.TestServer;

import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers on one database that share their state and bloom filter through Redis. Servers name
 * themselves there by host name, so the second one is launched on a host of its own.
 */
class RedisStateTest {
    private static Process redis;
    private static TestServer first;
    /**
     * Shared by all tests; holds the second server's config file and is passed to the launch and
     * status helpers.
     */
    @TempDir
    static Path dir;
    private static Process second;
    /**
     * Built from the first server's API base path, which the second server's config does not
     * override.
     */
    private static String secondBase;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.freePort();
        // --save with an empty value and --appendonly no turn off both Redis persistence modes, so
        // nothing is written to disk.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").start();
        // Waits until Redis accepts connections before any server is pointed at it.
        awaitPort(port);
        String redisUri = "redis://127.0.0.1:" + port;
        // State and bloom filter use the same Redis URI, and this fragment goes into both servers'
        // configs.
        String shared = "\"state\":{\"location\":\"" + redisUri + "\"},\"bloomfilter\":{\"location\":\"" + redisUri + "\"}";
        first = TestServer.start("{" + shared + "}");
        int secondPort = TestServer.freePort();
        Path config = LaunchedServer.writeConfig(dir, "{" + shared + ",\"http\":{\"port\":" + secondPort + "},"
                + "\"mongo\":{\"enabled\":true,\"servers\":[\"" + first.mongoUri + "\"]},"
                + "\"gridfs\":{\"enabled\":true,\"servers\":[\"" + first.mongoUri + "\"]}}");
        second = LaunchedServer.launchOnHost(dir, "second-host", "--config", config.toString());
        secondBase = "http://127.0.0.1:" + secondPort + first.configuration.apiBasePath();
        // Blocks until the second server answers, so no test races its startup.
        LaunchedServer.awaitStatus(second, dir, secondBase);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        LaunchedServer.stop(second);
        redis.destroy();
    }

    @Test
    void schemaAndConfigurationChangesReachTheOtherServer() throws Exception {
        String auth = first.loginRoot();
        assertEquals(200, first.send("PUT", "/schema/Note", "{\"class\":\"/db/Note\",\"superClass\":\"/db/Object\","
                + "\"fields\":{\"text\":{\"name\":\"text\",\"type\":\"/db/String\"}}}", "Authorization", auth).statusCode());
        // The token from the second server is used against both servers in the loop below.
        String otherAuth = TestServer.login(secondBase, "root", "root");
        // the other server takes each change when its message reaches it through Redis
        for (String base : new String[] {first.base, secondBase}) {
            // await reruns the read until the type is /db/String. Before the change arrives the
            // body lacks fields, and the resulting exception is absorbed by await.
            assertEquals("/db/String", await(() -> json(TestServer.request(base + "/schema/Note", "GET", null, "Authorization", otherAuth)
                    .body()).getAsJsonObject("fields").getAsJsonObject("text").get("type").getAsString(), "/db/String"));
        }

        JsonObject config = json(first.send("GET", "/config", null, "Authorization", auth).body());
        config.getAsJsonObject("caching").addProperty("TTL", 77);
        // The PUT carries in If-Match the revision read just before.
        assertEquals(200, first.send("PUT", "/config", config.toString(), "Authorization", auth,
                "If-Match", "\"" + config.get("revision").getAsString() + "\"").statusCode());
        // assertEquals checks whatever await returns, so if the change is still missing after 5 s,
        // the last value read fails the test.
        assertEquals(77, await(() -> json(onSecond("GET", "/config", null, "Authorization", otherAuth).body())
                .getAsJsonObject("caching").get("TTL").getAsInt(), 77));

        String id = json(onSecond("POST", "/db/Note", "{\"text\":\"a\"}", "Authorization", otherAuth).body())
                .get("id").getAsString();
        // The snapshot is taken before the update on the second server. That update must change
        // the filter seen by the first server, and both servers must then report the same filter.
        String empty = first.send("GET", "/bloomfilter", null).body();
        assertEquals(200, first.send("GET", id, null).statusCode());
        JsonObject loaded = json(first.send("GET", id, null, "Authorization", auth).body());
        loaded.addProperty("text", "b");
        assertEquals(200, onSecond("PUT", id, loaded.toString(), "Authorization", otherAuth).statusCode());
        String written = first.send("GET", "/bloomfilter", null).body();
        assertNotEquals(empty, written);
        assertEquals(written, onSecond("GET", "/bloomfilter", null).body());
    }

    @Test
    void transactionsValidateAgainstWritesOfTheOtherServer() throws Exception {
        String auth = first.loginRoot();
        String otherAuth = TestServer.login(secondBase, "root", "root");
        first.send("PUT", "/schema/Seat", "{\"class\":\"/db/Seat\",\"superClass\":\"/db/Object\","
                + "\"fields\":{\"holder\":{\"name\":\"holder\",\"type\":\"/db/String\"}}}", "Authorization", auth);
        for (String base : new String[] {first.base, secondBase}) {
            // Waits until both servers know the new class before writing to it.
            assertEquals(200, await(() -> TestServer.request(base + "/schema/Seat", "GET", null, "Authorization", auth).statusCode(), 200));
        }
        first.send("POST", "/db/Seat", "{\"id\":\"/db/Seat/1\"}", "Authorization", auth);
        // The transaction is opened on the second server and identified by its Location header.
        String transaction = onSecond("POST", "/transaction", null, "Authorization", otherAuth)
                .headers().firstValue("Location").get();
        // The first server moves Seat 1 from version 1 to 2 after the transaction began.
        assertEquals(200, first.send("PUT", "/db/Seat/1", "{\"id\":\"/db/Seat/1\",\"holder\":\"Ann\"}",
                "Authorization", auth, "If-Match", "\"1\"").statusCode());
        // The commit claims Seat 1 was read at version 1 and writes Seat 2. Seat 1 is now at
        // version 2, so the second server must refuse with 412 and write nothing, which the 404 on
        // Seat 2 confirms.
        String commit = "{\"readSet\":[{\"id\":\"/db/Seat/1\",\"version\":1}],"
                + "\"writeSet\":[{\"id\":\"/db/Seat/2\",\"holder\":\"Bo\"}]}";
        assertEquals(412, onSecond("PUT", transaction + "/committed", commit, "Authorization", otherAuth).statusCode());
        assertEquals(404, first.send("GET", "/db/Seat/2", null, "Authorization", auth).statusCode());
        // A new transaction with the read version raised to 2 matches the stored object and
        // commits, creating Seat 2.
        String retry = onSecond("POST", "/transaction", null, "Authorization", otherAuth).headers().firstValue("Location").get();
        assertEquals(200, onSecond("PUT", retry + "/committed", commit.replace("\"version\":1", "\"version\":2"),
                "Authorization", otherAuth).statusCode());
        assertEquals("Bo", json(first.send("GET", "/db/Seat/2", null, "Authorization", auth).body()).get("holder").getAsString());
    }

    /**
     * Reads the value until it is the expected one or 5 s have passed; a read that fails counts
     * as not yet there.
     */
    private static <T> T await(Callable<T> read, T expected) throws InterruptedException {
        T value = null;
        // Sleeps before each read, so the first read comes after 100 ms, and 50 rounds of 100 ms
        // make the 5 s. The last value is returned even when it is not the expected one, leaving
        // the verdict to the caller's assertion.
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            Thread.sleep(100);
            try {
                value = read.call();
            } catch (Exception e) {
                value = null;
            }
        }
        return value;
    }

    private static HttpResponse<String> onSecond(String method, String path, String body, String... headers) throws Exception {
        return TestServer.request(secondBase + path, method, body, headers);
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Tries a socket connect up to 100 times, 50 ms apart, about 5 s in all, and returns on the
     * first connection that succeeds.
     */
    private static void awaitPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start");
    }
}
