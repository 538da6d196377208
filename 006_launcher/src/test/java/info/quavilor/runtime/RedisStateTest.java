package info.quavilor.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two servers on one database that share their state and bloom filter through Redis.
 */
class RedisStateTest {
    private static Process redis;
    private static TestServer first;
    private static TestServer second;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.freePort();
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").start();
        awaitPort(port);
        String redisUri = "redis://127.0.0.1:" + port;
        String shared = "\"state\":{\"location\":\"" + redisUri + "\"},\"bloomfilter\":{\"location\":\"" + redisUri + "\"}";
        first = TestServer.start("{" + shared + "}");
        second = TestServer.start("{" + shared + ",\"mongo\":{\"enabled\":true,\"servers\":[\"" + first.mongoUri + "\"]},"
                + "\"gridfs\":{\"enabled\":true,\"servers\":[\"" + first.mongoUri + "\"]}}");
    }

    @AfterAll
    static void stop() {
        redis.destroy();
    }

    @Test
    void schemaAndConfigurationChangesReachTheOtherServer() throws Exception {
        String auth = first.loginRoot();
        assertEquals(200, first.send("PUT", "/schema/Note", "{\"class\":\"/db/Note\",\"superClass\":\"/db/Object\","
                + "\"fields\":{\"text\":{\"name\":\"text\",\"type\":\"/db/String\"}}}", "Authorization", auth).statusCode());
        String otherAuth = second.loginRoot();
        // the other server takes each change when its message reaches it through Redis
        for (TestServer server : new TestServer[] {first, second}) {
            assertEquals("/db/String", await(() -> json(server.send("GET", "/schema/Note", null, "Authorization", otherAuth)
                    .body()).getAsJsonObject("fields").getAsJsonObject("text").get("type").getAsString(), "/db/String"));
        }

        JsonObject config = json(first.send("GET", "/config", null, "Authorization", auth).body());
        config.getAsJsonObject("caching").addProperty("TTL", 77);
        assertEquals(200, first.send("PUT", "/config", config.toString(), "Authorization", auth,
                "If-Match", "\"" + config.get("revision").getAsString() + "\"").statusCode());
        assertEquals(77, await(() -> json(second.send("GET", "/config", null, "Authorization", otherAuth).body())
                .getAsJsonObject("caching").get("TTL").getAsInt(), 77));

        String id = json(second.send("POST", "/db/Note", "{\"text\":\"a\"}", "Authorization", otherAuth).body())
                .get("id").getAsString();
        String empty = first.send("GET", "/bloomfilter", null).body();
        assertEquals(200, first.send("GET", id, null).statusCode());
        JsonObject loaded = json(first.send("GET", id, null, "Authorization", auth).body());
        loaded.addProperty("text", "b");
        assertEquals(200, second.send("PUT", id, loaded.toString(), "Authorization", otherAuth).statusCode());
        String written = first.send("GET", "/bloomfilter", null).body();
        assertNotEquals(empty, written);
        assertEquals(written, second.send("GET", "/bloomfilter", null).body());
    }

    @Test
    void transactionsValidateAgainstWritesOfTheOtherServer() throws Exception {
        String auth = first.loginRoot();
        String otherAuth = second.loginRoot();
        first.send("PUT", "/schema/Seat", "{\"class\":\"/db/Seat\",\"superClass\":\"/db/Object\","
                + "\"fields\":{\"holder\":{\"name\":\"holder\",\"type\":\"/db/String\"}}}", "Authorization", auth);
        for (TestServer server : new TestServer[] {first, second}) {
            assertEquals(200, await(() -> server.send("GET", "/schema/Seat", null, "Authorization", auth).statusCode(), 200));
        }
        first.send("POST", "/db/Seat", "{\"id\":\"/db/Seat/1\"}", "Authorization", auth);
        String transaction = second.send("POST", "/transaction", null, "Authorization", otherAuth)
                .headers().firstValue("Location").get();
        assertEquals(200, first.send("PUT", "/db/Seat/1", "{\"id\":\"/db/Seat/1\",\"holder\":\"Ann\"}",
                "Authorization", auth, "If-Match", "\"1\"").statusCode());
        String commit = "{\"readSet\":[{\"id\":\"/db/Seat/1\",\"version\":1}],"
                + "\"writeSet\":[{\"id\":\"/db/Seat/2\",\"holder\":\"Bo\"}]}";
        assertEquals(412, second.send("PUT", transaction + "/committed", commit, "Authorization", otherAuth).statusCode());
        assertEquals(404, first.send("GET", "/db/Seat/2", null, "Authorization", auth).statusCode());
        String retry = second.send("POST", "/transaction", null, "Authorization", otherAuth).headers().firstValue("Location").get();
        assertEquals(200, second.send("PUT", retry + "/committed", commit.replace("\"version\":1", "\"version\":2"),
                "Authorization", otherAuth).statusCode());
        assertEquals("Bo", json(first.send("GET", "/db/Seat/2", null, "Authorization", auth).body()).get("holder").getAsString());
    }

    /**
     * Reads the value until it is the expected one or 5 s have passed; a read that fails counts
     * as not yet there.
     */
    private static <T> T await(Callable<T> read, T expected) throws InterruptedException {
        T value = null;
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

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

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
