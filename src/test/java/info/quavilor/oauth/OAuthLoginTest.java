package info.quavilor.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OAuthProviderStandIn;

/**
 * OAuth sign-in through the providers, against the provider stand-in. The provider URLs are fixed
 * in the code, so the server runs as its own JVM (the Launcher) whose jdk.net.hosts.file maps the
 * providers' host names to the stand-in's loopback address and whose trust store holds the
 * stand-in's certificate (generated here with keytool). The test plays the browser.
 */
class OAuthLoginTest {
    private static final List<String> PROVIDER_HOSTS = List.of("www.googleapis.com", "graph.facebook.com",
            "github.com", "api.github.com", "www.linkedin.com", "api.linkedin.com", "sandbox.example",
            "api.twitter.com");
    /**
     * The lazy group captures the object assigned to `response`, up to the first "});" that
     * follows. `.` does not match line breaks, so the object must sit on one line.
     */
    private static final Pattern PAGE = Pattern.compile("var response = (\\{.*?\\});");

    @TempDir
    static Path dir;
    private static String providerAddress;
    private static OAuthProviderStandIn provider;
    private static Process server;
    private static String base;
    private static HttpClient client;
    private static String oauthScript;

    @BeforeAll
    static void start() throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        providerAddress = "127.0." + random.nextInt(1, 255) + "." + random.nextInt(2, 255);
        SSLContext ssl = LaunchedServer.certificate(dir,
                "dns:" + String.join(",dns:", PROVIDER_HOSTS) + ",ip:" + providerAddress);
        // These client id/secret pairs must match the ones start() later writes into the runtime
        // configuration.
        provider = new OAuthProviderStandIn(new InetSocketAddress(providerAddress, 443), ssl,
                Map.of("google-client", "google-secret", "twitter-client", "twitter-secret"));
        client = HttpClient.newBuilder().sslContext(ssl).build();

        // the project's OAuth script, which the callback page inlines
        JsonObject settings = LaunchedServer.projectSettings("jsConnect");
        // The script's full text is kept so that page() can check it was inlined into the callback
        // page.
        oauthScript = Files.readString(Path.of(settings.get("nodeModules").getAsString(),
                settings.getAsJsonObject("jsConnect").getAsJsonObject("oauth").get("path").getAsString()));
        int port = TestServer.freePort();
        settings.addProperty("app", "oauth");
        settings.addProperty("secret", "oauth-secret");
        settings.addProperty("apiBasePath", "/v1");
        settings.add("http", JsonParser.parseString("{\"port\":" + port + "}"));
        Path config = LaunchedServer.writeConfig(dir, settings.toString());
        server = LaunchedServer.launch(dir, LaunchedServer.hostOptions(dir,
                providerAddress + " " + String.join(" ", PROVIDER_HOSTS) + "\n"), "--config", config.toString());
        base = "http://127.0.0.1:" + port + "/v1";
        // No request is sent until the launched server reports its status.
        LaunchedServer.awaitStatus(server, dir, base);

        // The providers' client settings go into the runtime configuration.
        String root = login();
        JsonObject config1 = JsonParser.parseString(send("GET", "/config", null, root).body()).getAsJsonObject();
        config1.add("google", JsonParser.parseString(
                "{\"active\":true,\"clientID\":\"google-client\",\"clientSecret\":\"google-secret\"}"));
        config1.add("twitter", JsonParser.parseString(
                "{\"active\":true,\"clientID\":\"twitter-client\",\"clientSecret\":\"twitter-secret\"}"));
        // If-Match carries the revision just read, so the PUT only applies on top of that
        // revision.
        HttpResponse<String> put = send("PUT", "/config", config1.toString(), root,
                "If-Match", config1.get("revision").getAsString());
        assertEquals(200, put.statusCode(), put.body());
    }

    @AfterAll
    static void stop() throws InterruptedException {
        LaunchedServer.stop(server);
        if (provider != null) {
            provider.stop();
        }
    }

    @Test
    void googleLoginRegistersThenLogsIn() throws Exception {
        // The callback is given as https on the server's plain port; browse() turns it back into
        // http.
        String callback = "https://127.0.0.1:" + URI.create(base).getPort() + "/v1/db/User/OAuth/google";
        // A provider user not seen before gets a page with status 200 and a token header.
        JsonObject page = page(browse(authorize(callback, "{}", "ada@example.com")));
        assertEquals(200, page.get("status").getAsInt());
        String token = page.getAsJsonObject("headers").get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).getAsString();
        JsonObject me = JsonParser.parseString(send("GET", "/db/User/me", null, "BAT " + token).body()).getAsJsonObject();
        assertEquals("ada@example.com", me.get("username").getAsString());

        // The same provider user again: logged in as the existing user, sent to the state's redirect.
        HttpResponse<String> again = browse(authorize(callback,
                "{\"redirect\":\"https://app.example/done\",\"loginOption\":\"x\"}", "ada@example.com"));
        assertEquals(302, again.statusCode());
        // The pattern requires the token first, then loginOption, and a token that contains no
        // '&'.
        Matcher redirect = Pattern.compile("https://app\\.example/done\\?token=([^&]+)&loginOption=x")
                .matcher(again.headers().firstValue("Location").orElse(""));
        assertTrue(redirect.matches(), again.headers().toString());
        JsonObject me2 = JsonParser.parseString(send("GET", "/db/User/me", null, "BAT " + redirect.group(1)).body())
                .getAsJsonObject();
        // Matching ids show that the second sign-in reused the user registered by the first.
        assertEquals(me.get("id"), me2.get("id"));
    }

    @Test
    void twitterLoginThroughOAuth1() throws Exception {
        // Starting OAuth 1 redirects to the provider's authenticate URL with a request token.
        HttpResponse<String> start = get(base + "/db/User/OAuth1/twitter");
        assertEquals(302, start.statusCode(), start.body());
        String verifierPage = start.headers().firstValue("Location").get();
        assertTrue(verifierPage.startsWith("https://api.twitter.com/oauth/authenticate?oauth_token="), verifierPage);
        HttpResponse<String> consent = browse(verifierPage + "&login=grace");
        assertEquals(302, consent.statusCode(), consent.body());
        JsonObject page = page(browse(consent.headers().firstValue("Location").get()));
        assertEquals(200, page.get("status").getAsInt(), page.toString());
        String token = page.getAsJsonObject("headers").get(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).getAsString();
        JsonObject user = JsonParser.parseString(page.get("entity").getAsString()).getAsJsonObject();
        JsonObject me = JsonParser.parseString(send("GET", "/db/User/me", null, "BAT " + token).body()).getAsJsonObject();
        assertEquals(user.get("id"), me.get("id"));
    }

    @Test
    void refusedCallbacks() throws Exception {
        // The provider reports an error: the page carries a 400 with its description.
        JsonObject page = page(get(base + "/db/User/OAuth/google?error_description=" + enc("access denied")));
        assertEquals(400, page.get("status").getAsInt());
        assertTrue(page.get("entity").getAsString().contains("access denied"), page.toString());

        // With a redirect in the state, the error goes back to it.
        HttpResponse<String> back = get(base + "/db/User/OAuth/google?error_description=" + enc("access denied")
                + "&error_uri=" + enc("https://help.example/e") + "&state=" + enc("{\"redirect\":\"https://app.example/done\"}"));
        assertEquals(302, back.statusCode());
        assertEquals("https://app.example/done?errorMessage=access%20denied&errorUri=" + enc("https://help.example/e"),
                back.headers().firstValue("Location").get());

        // A code the provider never issued is refused by it.
        page = page(get(base + "/db/User/OAuth/google?code=forged"));
        assertEquals(400, page.get("status").getAsInt());
        assertTrue(page.get("entity").getAsString().contains("invalid_grant"), page.toString());

        // A verifier the provider did not issue for the request token.
        String verifierPage = get(base + "/db/User/OAuth1/twitter").headers().firstValue("Location").get();
        page = page(get(base + "/db/User/OAuth/twitter?" + URI.create(verifierPage).getQuery() + "&oauth_verifier=wrong"));
        assertEquals(401, page.get("status").getAsInt(), page.toString());

        // A state that is no JSON object.
        assertEquals(400, get(base + "/db/User/OAuth/google?code=x&state=" + enc("not json")).statusCode());

        // An unknown provider, and OAuth 1 started for an OAuth 2 provider.
        assertEquals(404, get(base + "/db/User/OAuth/nowhere?code=x").statusCode());
        assertEquals(404, get(base + "/db/User/OAuth1/google").statusCode());
    }

    /**
     * The provider's consent step for an OAuth 2 client: the user signs in and the browser is sent
     * on to the callback with a fresh code.
     */
    private static String authorize(String callback, String state, String user) throws Exception {
        HttpResponse<String> consent = browse("https://www.googleapis.com/authorize?client_id=google-client&redirect_uri="
                + enc(callback) + "&state=" + enc(state) + "&login=" + enc(user));
        assertEquals(302, consent.statusCode(), consent.body());
        return consent.headers().firstValue("Location").get();
    }

    /**
     * Follows a URL as the browser would: provider hosts go to the stand-in, the server's https
     * callback to its plain HTTP port (TLS would end at a proxy in front of it).
     */
    private static HttpResponse<String> browse(String url) throws Exception {
        return get(url.startsWith("https://127.0.0.1:") ? url.replaceFirst("^https", "http")
                : url.replaceFirst("^https://[^/]+", "https://" + providerAddress));
    }

    private static JsonObject page(HttpResponse<String> response) {
        // The HTTP status is 200 even when the embedded status is 400, as in refusedCallbacks.
        assertEquals(200, response.statusCode(), response.body());
        Matcher matcher = PAGE.matcher(response.body());
        // `&&` runs find() before group(1) is read. The same assertion also requires the script to
        // be inlined.
        assertTrue(matcher.find() && response.body().contains(oauthScript), response.body());
        return JsonParser.parseString(matcher.group(1)).getAsJsonObject();
    }

    private static String login() throws Exception {
        HttpResponse<String> response = send("POST", "/db/User/login", "{\"username\":\"root\",\"password\":\"root\"}");
        assertEquals(200, response.statusCode(), response.body());
        // The token comes back with the "BAT " prefix, ready to use as the Authorization value.
        return "BAT " + response.headers().firstValue(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).get();
    }

    private static HttpResponse<String> get(String url) throws Exception {
        // HttpClient's default redirect policy follows none, so tests see each 302 themselves.
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> send(String method, String path, String body, String auth,
            String... headers) throws Exception {
        // Content-Type is set to JSON even when there is no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (auth != null) {
            request.header("Authorization", auth);
        }
        // Extra headers are name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return send(method, path, body, null);
    }

    private static String enc(String value) {
        // Form encoding turns spaces into '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
