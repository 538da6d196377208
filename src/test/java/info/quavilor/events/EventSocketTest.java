package info.quavilor.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Subscriptions over the /events websocket with the events binding (the in-process engine).
 */
class EventSocketTest {
    private static TestServer server;
    private static String auth;

    @BeforeAll
    static void start() throws Exception {
        // Both switches are needed, one for the socket endpoint and one for the event engine.
        server = TestServer.start("{\"websockets\":{\"enabled\":true},\"events\":{\"enabled\":true}}");
        auth = server.loginRoot();
        server.send("PUT", "/schema/Todo", "{\"class\":\"/db/Todo\",\"superClass\":\"/db/Object\",\"fields\":{"
                + "\"name\":{\"name\":\"name\",\"type\":\"/db/String\"},\"done\":{\"name\":\"done\",\"type\":\"/db/Boolean\"}}}",
                "Authorization", auth);
    }

    @Test
    void subscriptionSeesObjectsEnterChangeAndLeave() throws Exception {
        String first = insert("{\"name\":\"a\",\"done\":false}");
        insert("{\"name\":\"done already\",\"done\":true}");
        Client client = new Client();
        // The token is the Authorization value without its first four characters. The query is
        // JSON text inside a JSON string, which is why it is escaped twice. initial asks for the
        // current matches first, and all match types are requested.
        client.send("{\"type\":\"subscribe\",\"id\":\"s1\",\"token\":\"" + auth.substring(4) + "\",\"bucket\":\"Todo\","
                + "\"query\":\"{\\\"done\\\":false}\",\"initial\":true,\"matchTypes\":[\"all\"]}");
        JsonObject result = client.next();
        assertEquals("result", result.get("type").getAsString());
        // Only the first object has done set to false. The other test inserts nothing, so this
        // count holds whichever test runs first.
        assertEquals(1, result.getAsJsonArray("data").size());

        String second = insert("{\"name\":\"b\",\"done\":false}");
        assertMatch(client.next(), "add", "insert", second);

        JsonObject changed = load(first);
        changed.addProperty("name", "a2");
        // The PUT sends the whole loaded object with one field changed; the object still matches
        // the query, so the event is a change.
        server.send("PUT", first, changed.toString(), "Authorization", auth);
        assertMatch(client.next(), "change", "update", first);

        JsonObject finished = load(second);
        finished.addProperty("done", true);
        server.send("PUT", second, finished.toString(), "Authorization", auth);
        // Setting done to true takes the object out of the query, which is reported as a remove
        // with operation update.
        assertMatch(client.next(), "remove", "update", second);

        server.send("DELETE", first, null, "Authorization", auth);
        assertMatch(client.next(), "remove", "delete", first);

        client.send("{\"type\":\"unsubscribe\",\"id\":\"s1\"}");
        insert("{\"name\":\"c\",\"done\":false}");
        // After unsubscribing, a matching insert must produce no message within one second.
        assertEquals(null, client.messages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void malformedQueryGetsAnError() throws Exception {
        Client client = new Client();
        // No token is given and $frob is not a known operator; the error reply must carry the
        // subscription id.
        client.send("{\"type\":\"subscribe\",\"id\":\"bad\",\"bucket\":\"Todo\",\"query\":\"{\\\"done\\\":{\\\"$frob\\\":1}}\"}");
        JsonObject message = client.next();
        // Other messages may arrive before the error, so they are skipped.
        while (!message.get("type").getAsString().equals("error")) {
            message = client.next();
        }
        assertEquals("bad", message.get("id").getAsString());
    }

    private static void assertMatch(JsonObject match, String matchType, String operation, String id) {
        assertEquals("match", match.get("type").getAsString());
        assertEquals(matchType, match.get("matchType").getAsString());
        assertEquals(operation, match.get("operation").getAsString());
        assertEquals(id, match.getAsJsonObject("data").get("id").getAsString());
    }

    private static String insert(String json) throws Exception {
        return JsonParser.parseString(server.send("POST", "/db/Todo", json, "Authorization", auth).body())
                .getAsJsonObject().get("id").getAsString();
    }

    private static JsonObject load(String id) throws Exception {
        return JsonParser.parseString(server.send("GET", id, null, "Authorization", auth).body()).getAsJsonObject();
    }

    private static class Client implements WebSocket.Listener {
        /**
         * The socket's listener thread fills this queue and the test thread drains it;
         * LinkedBlockingQueue lets both threads use it.
         */
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final WebSocket socket;
        /**
         * Holds the fragments of a message until its last part arrives.
         */
        private StringBuilder text = new StringBuilder();

        Client() throws Exception {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + server.port + "/v1/events"), this).get(10, TimeUnit.SECONDS);
        }

        void send(String message) throws Exception {
            // Blocks until the send completes, so the test's next step starts only after the
            // message is out.
            socket.sendText(message, true).get();
        }

        JsonObject next() throws InterruptedException {
            String message = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 10 s");
            return JsonParser.parseString(message).getAsJsonObject();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add(text.toString());
                text = new StringBuilder();
            }
            // The java.net.http WebSocket delivers only as many messages as requested, so each
            // call asks for one more. Returning null says the data has been handled, which holds
            // because it was already copied into text.
            webSocket.request(1);
            return null;
        }
    }
}
