package info.quavilor.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.server.resource.Version;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
/**
 * Starts the server as its users do: Launcher.main in its own process, with a configuration file
 * and command-line options; the MongoDB stand-in runs in this process.
 */
class LauncherTest {
    private final HttpClient client = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    @Test
    void startsFromConfigFileWithOverridingOptionAndAnswersServiceInfo() throws Exception {
        int filePort = TestServer.freePort();
        int port = TestServer.freePort();
        JsonObject settings = LaunchedServer.projectSettings("jsConnect");
        settings.addProperty("app", "launch");
        settings.addProperty("secret", "launch-secret");
        settings.addProperty("apiBasePath", "/v1");
        settings.add("http", JsonParser.parseString("{\"port\":" + filePort + "}"));
        Path config = LaunchedServer.writeConfig(dir, settings.toString());
        // an option after the trusted proxies' ranges is read as an option, not as a range
        Process launcher = LaunchedServer.launch(dir, List.of(), "--config", config.toString(),
                "--trusted-proxies", "10.0.0.0/8", "--http-port", String.valueOf(port));
        String base = "http://127.0.0.1:" + port + "/v1";
        try {
            HttpResponse<String> status = LaunchedServer.awaitStatus(launcher, dir, base);
            // the option overrides the file's port
            assertThrows(ConnectException.class, () -> get("http://127.0.0.1:" + filePort + "/v1/status"));
            assertEquals(200, status.statusCode(), status.body());
            List<String> services = new ArrayList<>();
            for (JsonElement service : json(status).getAsJsonObject().getAsJsonArray("serviceStatus")) {
                if (service.getAsJsonObject().get("available").getAsBoolean()) {
                    services.add(service.getAsJsonObject().get("name").getAsString());
                }
            }
            assertTrue(services.containsAll(List.of("OMongo", "OGridFs", "state")), services.toString());

            JsonArray root = json(get(base + "/")).getAsJsonArray();
            for (String resource : List.of("/spec", "/status", "/version", "/connect", "/db", "/schema")) {
                assertTrue(root.contains(JsonParser.parseString("\"" + resource + "\"")), root.toString());
            }

            HttpResponse<String> version = get(base + "/version");
            assertEquals(Version.getVersion(), version.body());

            JsonObject events = json(get(base + "/events/url")).getAsJsonObject();
            assertEquals("[\"ws://127.0.0.1:" + port + "\"]", events.get("urls").toString());

            JsonObject connect = json(get(base + "/connect")).getAsJsonObject();
            assertTrue(connect.get("schema").toString().contains("\"class\":\"/db/User\""), connect.toString());
            assertTrue(connect.has("bloomFilter"), connect.toString());
            // as HTML: a page with the project's connect script and the connect data
            HttpResponse<String> page = send(base + "/connect", "GET", null, "Accept", "text/html");
            String script = Files.readString(Path.of(settings.get("nodeModules").getAsString(), settings.getAsJsonObject("jsConnect")
                    .getAsJsonArray("scripts").get(0).getAsJsonObject().get("path").getAsString()));
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains(script) && page.body().contains("id=\"/connect\">{\"schema\""), page.body());

            assertSpec(json(get(base + "/spec")).getAsJsonObject(), version.body());

            // init created the root user, the base roles and the user indexes
            HttpResponse<String> login = send(base + "/db/User/login", "POST", "{\"username\":\"root\",\"password\":\"root\"}");
            assertEquals(200, login.statusCode(), login.body());
            String[] auth = {"Authorization", "BAT " + login.headers().firstValue(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).get()};
            assertEquals("[\"/db/Role/1\",\"/db/Role/2\",\"/db/Role/3\"]", send(base + "/db/Role/ids", "GET", null, auth).body());
            String indexes = send(base + "/index/User", "GET", null, auth).body();
            assertTrue(indexes.contains("{\"unique\":true,\"drop\":false,\"keys\":[{\"username\":\"asc\"}]}"), indexes);
            assertTrue(send(base + "/file/buckets", "GET", null, auth).body().contains("www"));
        } finally {
            LaunchedServer.stop(launcher);
        }
    }

    @Test
    void unknownOptionEndsInUsage() throws Exception {
        Process launcher = LaunchedServer.launch(dir, List.of(), "--no-such-option", "1");
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        String err = Files.readString(dir.resolve("launcher.err"));
        assertEquals(1, launcher.exitValue(), err);
        assertTrue(err.contains("\"--no-such-option\" is not a valid option"), err);
        assertTrue(err.contains("--http-port N") && err.contains("--config"), err);
    }

    /**
     * Each loaded method is an operation; every referenced schema has its example.
     */
    private static void assertSpec(JsonObject spec, String version) {
        assertEquals("3.0.0", spec.get("openapi").getAsString());
        assertEquals("/v1", spec.getAsJsonArray("servers").get(0).getAsJsonObject().get("url").getAsString());
        assertEquals(version, spec.getAsJsonObject("info").get("version").getAsString());
        JsonObject paths = spec.getAsJsonObject("paths");
        assertEquals(Set.of("get", "put", "delete", "post"), paths.getAsJsonObject("/db/{bucket}/{oid}").keySet());
        assertTrue(paths.has("/file/{bucket}/{oid}") && paths.has("/transaction/{tid}/committed")
                && paths.has("/db/User/login"), paths.keySet().toString());
        JsonObject schemas = spec.getAsJsonObject("components").getAsJsonObject("schemas");
        Matcher refs = Pattern.compile("#/components/schemas/(\\w+)").matcher(paths.toString());
        int count = 0;
        while (refs.find()) {
            JsonObject schema = schemas.getAsJsonObject(refs.group(1));
            assertTrue(schema != null, refs.group(1));
            assertTrue(refs.group(1).equals("Spec") || schema.has("example"), refs.group(1));
            count++;
        }
        assertTrue(count > 50, "references: " + count);
        JsonObject object = schemas.getAsJsonObject("OObject").getAsJsonObject("example");
        assertTrue(object.get("id").getAsString().startsWith("/db/User/"), object.toString());
        assertFalse(object.has("_password"), object.toString());
    }

    private HttpResponse<String> get(String uri) throws IOException, InterruptedException {
        return send(uri, "GET", null);
    }

    private HttpResponse<String> send(String uri, String method, String body, String... headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonElement json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }
}
