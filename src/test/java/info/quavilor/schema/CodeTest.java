/*
 * Starts one server of its own whose configuration points the module folder at the local
 * node-worker directory and enables a Node worker on a free port. It logs in as root once and
 * reuses that token for every admin call. The tests store JavaScript under /code/<bucket>/<type>,
 * read it back and call module exports through GET and POST on /code/<bucket>. They also check
 * refusals of broken code, unknown code types and missing authorization, and check that insert,
 * partial-update and validate code changes or refuses object writes.
 */
package info.quavilor.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Code through the server and the Node.js worker stand-in it starts: store, list, read and
 * delete code, call modules, and the handlers and validation code run on writes.
 */
class CodeTest {
    private static TestServer s;
    /**
     * Authorization value of the root login, needed to store, list, read back and delete code and
     * to change the schema.
     */
    private static String root;

    @BeforeAll
    static void start() throws Exception {
        // Made absolute against the test run's working directory before it goes into the JSON
        // configuration.
        String modules = Paths.get("stubs/node-worker").toAbsolutePath().toString();
        s = TestServer.start("{\"nodeModules\":\"" + modules + "\",\"node\":{\"enabled\":true,\"port\":"
                + TestServer.freePort() + ",\"runCommand\":\"node worker.js\"}}");
        root = s.loginRoot();
    }

    /**
     * Stores code with root authorization and the JavaScript content type; refusedCode sends the
     * same request without authorization to see it refused.
     */
    private static HttpResponse<String> putCode(String path, String code) throws Exception {
        return s.send("PUT", path, code, "Authorization", root, "Content-Type", "application/javascript");
    }

    @Test
    void storeAndCallAModule() throws Exception {
        // Query values arrive as strings, so Number is needed: a=2 and b=3 give 5, where plain +
        // would give "23".
        String code = "exports.get = (db, q) => ({sum: Number(q.a) + Number(q.b), user: db.userId});\n"
                + "exports.post = (db, body) => body.items.map((x) => x * 2).join(',');";
        assertEquals(200, putCode("/code/calc/module", code).statusCode());
        // The listing holds the stored path as a quoted JSON string.
        assertTrue(s.send("GET", "/code", null, "Authorization", root).body().contains("\"/code/calc/module\""));
        assertEquals(code, s.send("GET", "/code/calc/module", null, "Authorization", root).body());

        // Calling the bucket without the /module suffix runs the get export; user is the caller's
        // id, here root's.
        HttpResponse<String> called = s.send("GET", "/code/calc?a=2&b=3", null, "Authorization", root);
        assertEquals(200, called.statusCode());
        // Compared as parsed JSON, so key order and spacing don't matter.
        assertEquals(JsonParser.parseString("{\"sum\":5,\"user\":\"/db/User/1\"}"), JsonParser.parseString(called.body()));
        // Sent without authorization; [1,2,3] doubled and joined gives "2,4,6", and a string
        // result comes back as the plain body.
        assertEquals("2,4,6", s.send("POST", "/code/calc", "{\"items\":[1,2,3]}").body());

        // modules larger than the first write buffer (8 KiB): with one character more or less in
        // front, a two-byte character meets the buffer's end in one of them
        for (String pad : new String[] {"", " "}) {
            // The prefix "exports.get = () => '" is 21 bytes and each ü is 2, so the 10000 bytes
            // of ü pass 8192: with no pad the 4086th ü takes bytes 8191 and 8192 and straddles the
            // end, with one space it ends exactly there.
            String big = pad + "exports.get = () => '" + "\u00fc".repeat(5000) + "';";
            // The preemptive timeout fails the test if the write hangs instead of returning.
            assertEquals(200, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> putCode("/code/big/module", big)).statusCode());
            // An exact match shows no byte was lost or doubled where the buffer was split.
            assertEquals("\u00fc".repeat(5000), s.send("GET", "/code/big", null).body());
        }

        assertEquals(204, s.send("DELETE", "/code/calc/module", null, "Authorization", root).statusCode());
        // Once the module is deleted, calling the bucket answers 404.
        assertEquals(404, s.send("GET", "/code/calc", null).statusCode());
    }

    @Test
    void refusedCode() throws Exception {
        assertEquals(400, putCode("/code/broken/module", "exports.get = ( =>").statusCode());
        // A syntactically valid module under a code type the server doesn't accept is also 400.
        assertEquals(400, putCode("/code/broken/nonsense", "exports.x = 1;").statusCode());
        assertEquals(466, s.send("PUT", "/code/broken/module", "exports.get = () => 1;",
                "Content-Type", "application/javascript").statusCode());
        assertEquals(466, s.send("GET", "/code", null).statusCode());

        // The module exports only call, which throws; the store's answer is not checked.
        putCode("/code/failing/module", "exports.call = () => { throw new Error('boom'); };");
        HttpResponse<String> failed = s.send("GET", "/code/failing", null);
        assertEquals(500, failed.statusCode());
        // The 500 carries the application-error header with the value "1".
        assertEquals("1", failed.headers().firstValue(QuavilorHttpHeader.APPLICATION_ERROR.toString()).orElse(null));
    }

    @Test
    void handlersAndValidationRunOnWrites() throws Exception {
        s.send("POST", "/schema", "{\"class\":\"/db/Task\",\"fields\":{\"title\":{\"type\":\"/db/String\"},"
                + "\"prio\":{\"type\":\"/db/Integer\"}}}", "Authorization", root);
        // Upper-cases the title before the object is stored, so "write" comes back as "WRITE".
        putCode("/code/Task/insert", "exports.onInsert = (db, task) => { task.title = task.title.toUpperCase(); return task; };");
        // Gets the update document and multiplies its $set.prio by 10, so 2 is stored as 20.
        putCode("/code/Task/partial", "exports.onPartial = (db, update) => { update.$set.prio *= 10; return update; };");
        putCode("/code/Task/validate", "exports.validate = (task) => task.prio < 100;");

        HttpResponse<String> inserted = s.send("POST", "/db/Task", "{\"id\":\"/db/Task/t1\",\"title\":\"write\",\"prio\":1}");
        assertEquals("WRITE", SchemaTest.json(inserted).get("title").getAsString());
        HttpResponse<String> updated = s.send("POST", "/db/Task/t1", "{\"$set\":{\"prio\":2}}");
        assertEquals(20, SchemaTest.json(updated).get("prio").getAsInt(), updated.body());
        // A full replace with prio 100 fails the validate code, since 100 < 100 is false, and
        // answers 475.
        assertEquals(475, s.send("PUT", "/db/Task/t1", "{\"id\":\"/db/Task/t1\",\"title\":\"x\",\"prio\":100}").statusCode());
        assertEquals("exports.validate = (task) => task.prio < 100;",
                s.send("GET", "/code/Task/validate", null, "Authorization", root).body());
    }
}
