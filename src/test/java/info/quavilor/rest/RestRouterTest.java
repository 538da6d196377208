/*
 * Probes the server's request routing from outside, using the shared server and a root login
 * fetched once. It checks which of several matching path patterns wins, how query arguments are
 * converted and defaulted, which methods a path allows, and how thrown errors become JSON bodies
 * with status, reason and message. The get, json and assertError helpers keep each check to one
 * line. Both json and assertError check the status code first, so a wrong status fails with the
 * response body as message.
 */
package info.quavilor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Routing, argument conversion and error mapping of the REST framework, through the resources of a
 * running server.
 */
class RestRouterTest {
    private static TestServer server;
    private static String root;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.shared();
        root = server.loginRoot();
    }

    @Test
    void fixedSegmentsBeforeRegexBeforeVariablesBeforeWildcards() throws Exception {
        // /db/:bucket/ids and /db/User/me win over /db/:bucket/:oid
        assertEquals("[\"/db/User/1\"]", get("/db/User/ids").body());
        assertEquals("root", json(get("/db/User/me")).get("username").getAsString());
        // /file/:bucket/ids wins over /file/:bucket/*oid, which takes the rest of the path
        assertEquals("[]", get("/file/www/ids").body());
        // The wildcard hands the whole rest of the path to the lookup, so img/a.png appears in the
        // not-found message.
        assertError(get("/file/www/img/a.png"), 404, "ObjectNotFound", "/file/www/img/a.png");
        // /file/{archive:[^.]+\..+} wins over /file/:bucket, which takes what the pattern does not match
        HttpResponse<String> archive = get("/file/www.zip");
        assertEquals(200, archive.statusCode());
        assertEquals("application/zip", archive.headers().firstValue("Content-Type").orElse(""));
        // Without a dot the name goes to the bucket route, which answers with a JSON object
        // holding a load entry.
        assertTrue(json(get("/file/www")).has("load"));
    }

    @Test
    void typedArgumentsWithDefaults() throws Exception {
        // With neither count nor start, all three roles come back from the first. count cuts the
        // list to two and start skips the first one, so the defaults behave as start 0 and a count
        // of at least three.
        assertEquals("[\"/db/Role/1\",\"/db/Role/2\",\"/db/Role/3\"]", get("/db/Role/ids").body());
        assertEquals("[\"/db/Role/1\",\"/db/Role/2\"]", get("/db/Role/ids?count=2").body());
        assertEquals("[\"/db/Role/2\",\"/db/Role/3\"]", get("/db/Role/ids?start=1").body());
        assertEquals("/db/User/1", json(get("/db/User/1")).get("id").getAsString());
    }

    @Test
    void missingOrMalformedArgumentIs400() throws Exception {
        // The message names the bad argument, on the ids route and the query route alike; a
        // missing q on update is also reported by name.
        assertError(get("/db/Role/ids?count=abc"), 400, "BadRequest", "count");
        assertError(get("/db/User/query?q=%7B%7D&count=x"), 400, "BadRequest", "count");
        assertError(server.send("POST", "/db/User/update", "{}", "Authorization", root), 400, "BadRequest", "argument q is missing");
    }

    @Test
    void verbsThePathLacks() throws Exception {
        HttpResponse<String> delete = server.send("DELETE", "/version", null);
        assertError(delete, 405, "RestException", "DELETE");
        // The Allow header lists the permitted methods in alphabetical order, and OPTIONS and HEAD
        // are offered for a path that declares GET.
        assertEquals("GET, HEAD, OPTIONS", delete.headers().firstValue("Allow").orElse(""));
        // A field path accepts only POST among the data methods, so GET gets 405 even with root
        // rights.
        HttpResponse<String> field = server.send("GET", "/db/User/1/username", null, "Authorization", root);
        assertEquals(405, field.statusCode());
        assertEquals("OPTIONS, POST", field.headers().firstValue("Allow").orElse(""));

        HttpResponse<String> options = server.send("OPTIONS", "/version", null);
        assertEquals(204, options.statusCode());
        assertEquals("GET, HEAD, OPTIONS", options.headers().firstValue("Allow").orElse(""));
        HttpResponse<String> head = server.send("HEAD", "/version", null);
        // HEAD answers with GET's status but an empty body.
        assertEquals(200, head.statusCode());
        assertEquals("", head.body());
    }

    @Test
    void unknownPathIs404() throws Exception {
        assertEquals(404, server.send("GET", "/no/such/resource", null).statusCode());
        // A path deeper than the field level matches no route, so it gets 404 rather than 405.
        assertEquals(404, server.send("GET", "/db/User/1/username/more", null).statusCode());
    }

    @Test
    void exceptionsMapToTheirStatus() throws Exception {
        assertError(get("/db/User/nonexistent"), 404, "ObjectNotFound", "/db/User/nonexistent");
        assertError(server.send("GET", "/db/User/ids", null), 466, "PermissionDenied", "permission");
        // A missing schema is reported under its /db bucket path, not under the /schema path that
        // was requested.
        assertError(get("/schema/NoSuch"), 461, "BucketNotFound", "/db/NoSuch");
        // thrown wrapped in a RuntimeException by the mongo binding
        assertError(get("/db/NoSuch/ids"), 461, "BucketNotFound", "/db/NoSuch");
        // A truncated JSON body is a BadRequest whose message mentions JSON.
        assertError(server.send("POST", "/db/User/login", "{\"username\":"), 400, "BadRequest", "JSON");
    }

    /**
     * Every plain GET here carries root authorization, so permission checks cannot hide routing
     * results.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return server.send("GET", path, null, "Authorization", root);
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Checks the HTTP status, then the status, reason and message fields of the JSON error body;
     * the message only has to contain the given text.
     */
    private static void assertError(HttpResponse<String> response, int status, String reason, String message) {
        assertEquals(status, response.statusCode(), response.body());
        JsonObject error = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals(status, error.get("status").getAsInt());
        assertEquals(reason, error.get("reason").getAsString());
        assertTrue(error.get("message").getAsString().contains(message), error.toString());
    }
}
