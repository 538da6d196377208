/*
 * Starts a server of its own with mail enabled and then, through /config with the current revision
 * in If-Match, turns verification on and sets the password-reset link. Mails are files in the mail
 * binding's folder: mailedLink finds the one addressed to a user, deletes it so a later search for
 * that address sees only new mail, and answers its first link. register and registerVerified build
 * on it, the latter following the verification link and logging in. Each test uses fresh random
 * addresses as usernames; the last but one also uses the shared server and a second started server
 * with a mail limit of 1.
 */
package info.quavilor.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.launcher.TestServer;
import info.quavilor.mail.Mailjet;
import info.quavilor.predefined.QuavilorHttpHeader;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * User flows through the running server with the mail binding: registration with verification, login,
 * me, validate, logout, password reset, username change and API tokens. Links come from the mails
 * the mail stand-in writes.
 */
class UserFlowsTest {
    /**
     * Captures the value of the first href attribute, without the quotes.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");
    private static TestServer server;
    private static String root;

    @BeforeAll
    static void start() throws Exception {
        // A limit of 100 leaves room for every mail the tests on this server send.
        server = TestServer.start("{\"mail\":{\"enabled\":true,\"rateLimit\":100}}");
        root = server.loginRoot();
        HttpResponse<String> config = server.send("GET", "/config", null, "Authorization", root);
        JsonObject json = JsonParser.parseString(config.body()).getAsJsonObject();
        json.getAsJsonObject("verification").addProperty("enabled", true);
        json.getAsJsonObject("resetPassword").addProperty("link", "https://app.example/reset");
        // The config is written back whole; the revision read with it goes into If-Match, and 200
        // shows the write was taken.
        HttpResponse<String> put = server.send("PUT", "/config", json.toString(), "Authorization", root,
                "If-Match", "\"" + json.get("revision").getAsString() + "\"");
        assertEquals(200, put.statusCode(), put.body());
    }

    static String newName() {
        // "u", eight hex digits and a domain; the name doubles as the address the mails go to.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    /**
     * Takes alternating keys and values, so "a", "1" gives {"a":"1"}; an odd count throws
     * ArrayIndexOutOfBoundsException, and values are escaped by the JSON library.
     */
    static String body(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.addProperty(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    static HttpResponse<String> login(String username, String password) throws Exception {
        // An anonymous login; the token of a successful one is in a response header.
        return server.send("POST", "/db/User/login", body("username", username, "password", password));
    }

    static String token(HttpResponse<String> response) {
        // Throws if the response carries no token header.
        return "BAT " + response.headers().firstValue(QuavilorHttpHeader.AUTHORIZATION_TOKEN.toString()).orElseThrow();
    }

    /**
     * Reads the link of the one mail to the given address from the stand-in's folder, removes the
     * mail and answers the link as a path below the API base.
     */
    static String mailedLink(String to) throws Exception {
        List<Path> mails;
        try (Stream<Path> files = Files.list(Mailjet.FOLDER)) {
            // A mail matches only on a whole "To:" header line with exactly this address;
            // try-with-resources closes the directory stream.
            mails = files.filter(f -> read(f).contains("\nTo: " + to + "\n")).collect(Collectors.toList());
        }
        // Exactly one mail must match, which a mail left behind by an earlier step would break,
        // hence the delete below.
        assertEquals(1, mails.size(), "mails to " + to);
        String text = read(mails.get(0));
        Files.delete(mails.get(0));
        Matcher matcher = LINK.matcher(text);
        assertTrue(matcher.find(), text);
        String link = matcher.group(1);
        String base = server.configuration.apiBasePath();
        // With base B, ".../B/db/User/verify?token=x" becomes "/db/User/verify?token=x"; a link
        // outside the API, such as the reset link, comes back whole.
        return link.contains(base + "/") ? link.substring(link.indexOf(base + "/") + base.length()) : link;
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped so read can be called inside the stream's filter
            // lambda.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Registers a user with verification and answers the path of the mailed verification link.
     */
    static String register(String username, String password) throws Exception {
        // Built by concatenation, so username and password must not hold quotes; with verification
        // on, login=true yields 204 and no token.
        String register = "{\"user\":{\"username\":\"" + username + "\"},\"password\":\"" + password + "\",\"login\":true}";
        HttpResponse<String> response = server.send("POST", "/db/User/register", register);
        assertEquals(204, response.statusCode(), response.body());
        return mailedLink(username);
    }

    static String registerVerified(String username, String password) throws Exception {
        HttpResponse<String> verify = server.send("GET", register(username, password), null);
        // Following the verification link answers with a 302 redirect.
        assertEquals(302, verify.statusCode(), verify.body());
        return token(login(username, password));
    }

    @Test
    void registerVerifyLoginMeValidateLogout() throws Exception {
        String name = newName();
        String link = register(name, "secret");
        assertTrue(link.startsWith("/db/User/verify?token="), link);
        // Before verification, login is refused with 466.
        assertEquals(466, login(name, "secret").statusCode(), "login before verification");

        HttpResponse<String> verify = server.send("GET", link, null);
        assertEquals(302, verify.statusCode(), verify.body());
        assertEquals(302, server.send("GET", link, null).statusCode(), "a used link fails over to the failure page");

        // A wrong password is answered 400.
        assertEquals(400, login(name, "wrong").statusCode());
        String token = token(login(name, "secret"));
        HttpResponse<String> me = server.send("GET", "/db/User/me", null, "Authorization", token);
        assertEquals(200, me.statusCode(), me.body());
        assertEquals(name, JsonParser.parseString(me.body()).getAsJsonObject().get("username").getAsString());
        HttpResponse<String> validate = server.send("GET", "/db/User/validate", null, "Authorization", token);
        assertEquals(200, validate.statusCode(), validate.body());
        assertEquals(400, server.send("GET", "/db/User/validate", null).statusCode(), "no token");
        assertEquals(204, server.send("GET", "/db/User/logout", null, "Authorization", token).statusCode());
        // Asking for me with no token at all answers 404.
        assertEquals(404, server.send("GET", "/db/User/me", null).statusCode());
    }

    @Test
    void resetPasswordAndSetNewOne() throws Exception {
        String name = newName();
        registerVerified(name, "old");
        HttpResponse<String> reset = server.send("POST", "/db/User/resetPassword", body("username", name));
        assertEquals(200, reset.statusCode(), reset.body());
        String link = mailedLink(name);
        assertTrue(link.startsWith("https://app.example/reset?bq-token="), link);
        // The reset token is everything after the first '='.
        String resetToken = link.substring(link.indexOf('=') + 1);

        HttpResponse<String> set = server.send("POST", "/db/User/newPassword", body("token", resetToken, "newPassword", "new"));
        assertEquals(200, set.statusCode(), set.body());
        assertEquals(400, login(name, "old").statusCode());
        assertEquals(200, login(name, "new").statusCode());

        String token = token(login(name, "new"));
        // The second change goes by username and current password under the user's token instead
        // of a mailed token.
        HttpResponse<String> change = server.send("POST", "/db/User/newPassword",
                body("username", name, "password", "new", "newPassword", "newer"), "Authorization", token);
        assertEquals(200, change.statusCode(), change.body());
        assertEquals(200, login(name, "newer").statusCode());
    }

    @Test
    void changeUsernameThroughMailedLink() throws Exception {
        String name = newName();
        String newName = newName();
        String token = registerVerified(name, "pw");
        HttpResponse<String> change = server.send("POST", "/db/User/changeUsername",
                body("username", name, "password", "pw", "newUsername", newName), "Authorization", token);
        assertEquals(204, change.statusCode(), change.body());
        // The confirmation goes to the new address, not the old one.
        String link = mailedLink(newName);
        assertTrue(link.startsWith("/db/User/verifyUsername?token="), link);
        assertEquals(200, login(name, "pw").statusCode(), "the old name holds until the link is followed");

        assertEquals(302, server.send("GET", link, null).statusCode());
        assertEquals(200, login(newName, "pw").statusCode());
        // After the link is followed, only the new name logs in.
        assertEquals(400, login(name, "pw").statusCode());
    }

    @Test
    void mailsNeedTheBindingAndAreLimitedPerClient() throws Exception {
        // The shared server has no mail enabled: turning verification on is refused with 409 and a
        // reset request with 400.
        TestServer plain = TestServer.shared();
        String plainRoot = plain.loginRoot();
        JsonObject config = JsonParser.parseString(plain.send("GET", "/config", null, "Authorization", plainRoot).body()).getAsJsonObject();
        config.getAsJsonObject("verification").addProperty("enabled", true);
        assertEquals(409, plain.send("PUT", "/config", config.toString(), "Authorization", plainRoot,
                "If-Match", "\"" + config.get("revision").getAsString() + "\"").statusCode());
        assertEquals(400, plain.send("POST", "/db/User/resetPassword", body("username", newName())).statusCode());

        TestServer limited = TestServer.start("{\"mail\":{\"enabled\":true,\"rateLimit\":1}}");
        assertEquals(400, limited.send("POST", "/db/User/resetPassword", body("username", newName())).statusCode(),
                "no reset link configured");
        // With a limit of 1, the second request from the same client is refused with 466, although
        // the first was itself refused.
        assertEquals(466, limited.send("POST", "/db/User/resetPassword", body("username", newName())).statusCode());
    }

    @Test
    void apiTokensCreatedAndRevokedByAdmin() throws Exception {
        String name = newName();
        String userToken = registerVerified(name, "pw");
        JsonObject me = JsonParser.parseString(server.send("GET", "/db/User/me", null, "Authorization", userToken).body()).getAsJsonObject();
        String key = me.get("id").getAsString().substring("/db/User/".length());

        // A user may not create an API token for themselves; only root may.
        assertEquals(466, server.send("POST", "/db/User/" + key + "/token", null, "Authorization", userToken).statusCode());
        HttpResponse<String> created = server.send("POST", "/db/User/" + key + "/token", null, "Authorization", root);
        assertEquals(200, created.statusCode(), created.body());
        // The API token comes in the body and gets the same "BAT " prefix.
        String apiToken = "BAT " + JsonParser.parseString(created.body()).getAsJsonObject().get("token").getAsString();
        assertEquals(200, server.send("GET", "/db/User/me", null, "Authorization", apiToken).statusCode());

        Thread.sleep(1100); // revocation has a granularity of seconds
        assertEquals(204, server.send("DELETE", "/db/User/" + key + "/token", null, "Authorization", root).statusCode());
        assertEquals(404, server.send("GET", "/db/User/me", null, "Authorization", apiToken).statusCode());
        // The revocation also rejects the user's login token, which was issued before it.
        assertEquals(404, server.send("GET", "/db/User/me", null, "Authorization", userToken).statusCode());
    }
}
