package info.quavilor.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the object, query, update, prepared query and transaction tests: requests to the shared
 * test server as the root user. In bodies and queries written here ' stands for ".
 */
abstract class ObjectsApi {
    static TestServer server;
    static String auth;

    @BeforeAll
    static void login() throws Exception {
        server = TestServer.shared();
        auth = server.loginRoot();
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        String[] all = new String[headers.length + 2];
        all[0] = "Authorization";
        all[1] = auth;
        System.arraycopy(headers, 0, all, 2, headers.length);
        return server.send(method, path, body == null ? null : body.replace('\'', '"'), all);
    }

    static JsonElement json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body());
    }

    static JsonElement json(String text) {
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    static String q(String query) {
        return URLEncoder.encode(query.replace('\'', '"'), StandardCharsets.UTF_8);
    }

    /**
     * Gives the bucket a class with the fields, e.g. "'name':{'type':'/db/String'}".
     */
    static void defineClass(String bucket, String fields) throws Exception {
        HttpResponse<String> response = send("PUT", "/schema/" + bucket,
                "{'class':'/db/" + bucket + "','fields':{" + fields + "}}");
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.body());
        }
    }
}
