/*
 * Imitates OAuth 2 and OAuth 1.0a sign-in providers over HTTPS, keeping registered clients,
 * signed-in users and issued codes and tokens in memory. handle routes each exchange by path and
 * method. OAuth 2 runs authorize, then a POST that trades the code for a token, then a GET for the
 * user. OAuth 1 runs request_token, then authenticate, then access_token. A Grant carries the
 * client, the redirect or callback target, the token secret, the login and the verifier from one
 * step to the next. Runtime and crypto failures answer 500 with the exception text.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the OAuth sign-in providers the server's info.quavilor.server.oauth classes call:
 * an HTTPS server reached under the providers' host names (the caller maps them to its address,
 * e.g. with the JVM's jdk.net.hosts.file, and trusts its certificate). It holds registered
 * clients (id and secret) and the users that signed in at it, by login name.
 * <ul>
 * <li>OAuth 2: the browser's GET /authorize?client_id&amp;redirect_uri&amp;state&amp;login signs the
 * user in and redirects to redirect_uri with a code; a POST to any other path exchanges that code
 * (form: code, client_id, client_secret, redirect_uri) for an access token; a GET to any other
 * path answers the token's user (id, email, name; a path ending in /emails lists the address).
 * The token comes as Bearer header or access_token parameter; an appsecret_proof is checked.</li>
 * <li>OAuth 1.0a: POST /oauth/request_token issues a request token for the signed callback,
 * the browser's GET /oauth/authenticate?oauth_token&amp;login signs the user in and redirects to
 * the callback with a verifier, POST /oauth/access_token exchanges token and verifier for an
 * access token and the user's id. Every signature (HMAC-SHA1) is checked.</li>
 * </ul>
 * Refusals answer 400/401 with {"error", "error_description"} (OAuth 2) or a plain text (OAuth 1).
 */
public class OAuthProviderStandIn {
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String> clients;
    private final SecureRandom random = new SecureRandom();
    /** login name to user id */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** issued codes, request tokens and access tokens to their grants */
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    private static final class Grant {
        final String client;
        final String target;
        final String secret;
        volatile String login;
        volatile String verifier;

        Grant(String client, String target, String secret, String login) {
            this.client = client;
            this.target = target;
            this.secret = secret;
            this.login = login;
        }
    }

    /**
     * Starts the stand-in on the address with the SSL context; clients maps client ids to secrets.
     */
    public OAuthProviderStandIn(InetSocketAddress address, SSLContext ssl, Map<String, String> clients)
            throws IOException {
        this.clients = clients;
        server = StandInServer.start(address, ssl, exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | GeneralSecurityException e) {
                answer(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/authorize")) {
            authorize(exchange, query);
        } else if (path.equals("/oauth/request_token") && post) {
            requestToken(exchange);
        } else if (path.equals("/oauth/authenticate")) {
            authenticate(exchange, query);
        } else if (path.equals("/oauth/access_token") && post) {
            accessToken1(exchange);
        } else if (post) {
            accessToken2(exchange);
        } else {
            userInfo(exchange, query);
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String client = query.get("client_id");
        String redirect = query.get("redirect_uri");
        // The login query parameter signs the user in directly, with no sign-in page or password,
        // unlike a real provider's authorization endpoint.
        String login = query.get("login");
        if (!clients.containsKey(client) || redirect == null || login == null) {
            error(exchange, 400, "invalid_request", "Unknown client, or redirect_uri or login missing.");
            return;
        }
        String code = newToken();
        codes.put(code, new Grant(client, redirect, null, login));
        String state = query.get("state");
        redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + encode(state)));
    }

    private void accessToken2(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = body.get("client_id");
        String secret = body.get("client_secret");
        if (client == null || secret == null || !secret.equals(clients.get(client))) {
            error(exchange, 401, "invalid_client", "Unknown client or wrong client secret.");
            return;
        }
        Grant grant = body.get("code") == null ? null : codes.remove(body.get("code"));
        if (!"authorization_code".equals(body.get("grant_type")) || grant == null
                || !grant.client.equals(client) || !grant.target.equals(body.get("redirect_uri"))) {
            error(exchange, 400, "invalid_grant", "The code was not issued to this client and redirect_uri.");
            return;
        }
        String token = newToken();
        accessTokens.put(token, grant);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("token_type", "Bearer");
        // expires_in is always 3600, but the token stays in accessTokens and is accepted for the
        // life of the process, whereas expires_in in OAuth 2 states the token's lifetime in
        // seconds.
        result.addProperty("expires_in", 3600);
        answer(exchange, 200, "application/json", result.toString());
    }

    private void userInfo(HttpExchange exchange, Map<String, String> query)
            throws IOException, GeneralSecurityException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("access_token");
        Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null) {
            error(exchange, 401, "invalid_token", "The access token is unknown.");
            return;
        }
        String proof = query.get("appsecret_proof");
        if (proof != null && !proof.equals(hex(hmac("HmacSHA256", clients.get(grant.client), token)))) {
            error(exchange, 400, "invalid_request", "Wrong appsecret_proof.");
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", userId(grant.login));
        user.addProperty("email", grant.login);
        user.addProperty("name", grant.login.replaceAll("@.*", ""));
        if (exchange.getRequestURI().getPath().endsWith("/emails")) {
            user.addProperty("primary", true);
            JsonArray emails = new JsonArray();
            emails.add(user);
            answer(exchange, 200, "application/json", emails.toString());
        } else {
            answer(exchange, 200, "application/json", user.toString());
        }
    }

    private void requestToken(HttpExchange exchange) throws IOException, GeneralSecurityException {
        Map<String, String> oauth = verify(exchange, Map.of(), null);
        if (oauth == null) {
            return;
        }
        if (oauth.get("oauth_callback") == null) {
            answer(exchange, 400, "text/plain", "oauth_callback missing");
            return;
        }
        String token = newToken();
        String secret = newToken();
        requestTokens.put(token, new Grant(oauth.get("oauth_consumer_key"), oauth.get("oauth_callback"), secret, null));
        answer(exchange, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    private void authenticate(HttpExchange exchange, Map<String, String> query) throws IOException {
        Grant grant = requestTokens.get(String.valueOf(query.get("oauth_token")));
        if (grant == null || query.get("login") == null) {
            answer(exchange, 400, "text/plain", "Unknown request token or login missing.");
            return;
        }
        grant.login = query.get("login");
        grant.verifier = newToken();
        redirect(exchange, grant.target + (grant.target.contains("?") ? "&" : "?")
                + "oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + grant.verifier);
    }

    private void accessToken1(HttpExchange exchange) throws IOException, GeneralSecurityException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String requestToken = String.valueOf(oauthParams(exchange).get("oauth_token"));
        Grant grant = requestTokens.get(requestToken);
        if (grant == null || grant.verifier == null || !grant.verifier.equals(body.get("oauth_verifier"))) {
            answer(exchange, 401, "text/plain", "Unknown request token or wrong verifier.");
            return;
        }
        if (verify(exchange, body, grant) == null) {
            return;
        }
        requestTokens.remove(requestToken);
        String token = newToken();
        String secret = newToken();
        accessTokens.put(token, grant);
        answer(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
                + secret + "&user_id=" + userId(grant.login) + "&screen_name=" + encode(grant.login));
    }

    /**
     * Checks the HMAC-SHA1 signature of an OAuth 1 request (RFC 5849) with the consumer's secret
     * and the token's secret; answers the oauth parameters, or null after refusing the request.
     */
    private Map<String, String> verify(HttpExchange exchange, Map<String, String> body, Grant token)
            throws IOException, GeneralSecurityException {
        Map<String, String> oauth = oauthParams(exchange);
        String consumer = oauth.get("oauth_consumer_key");
        String signature = oauth.remove("oauth_signature");
        // Only the signature is checked here. oauth_nonce, oauth_timestamp and
        // oauth_signature_method are not, whereas an RFC 5849 server must refuse an HMAC-SHA1
        // request whose nonce, timestamp and token combination was already used.
        if (!clients.containsKey(consumer) || signature == null || token != null && !token.client.equals(consumer)) {
            answer(exchange, 401, "text/plain", "Unknown consumer or no signature.");
            return null;
        }
        // The TreeMap keeps one value per name, so a name repeated across header, query and body
        // is signed once, with the body's value winning over the query's and the query's over the
        // header's. RFC 5849 sorts and signs every occurrence.
        Map<String, String> params = new TreeMap<>(oauth);
        params.putAll(form(exchange.getRequestURI().getRawQuery()));
        params.putAll(body);
        StringBuilder base = new StringBuilder();
        params.forEach((key, value) -> base.append(base.length() == 0 ? "" : "&").append(encode(key))
                .append('=').append(encode(value)));
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase().replaceAll(":443$", "");
        String text = exchange.getRequestMethod() + "&" + encode("https://" + host + exchange.getRequestURI().getPath())
                + "&" + encode(base.toString());
        String key = encode(clients.get(consumer)) + "&" + (token == null ? "" : encode(token.secret));
        byte[] expected = Base64.getEncoder().encode(hmac("HmacSHA1", key, text));
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            answer(exchange, 401, "text/plain", "Invalid signature.");
            return null;
        }
        return oauth;
    }

    private static Map<String, String> oauthParams(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = HEADER_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String userId(String login) {
        return users.computeIfAbsent(login, l -> String.valueOf(100000 + users.size()));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static byte[] hmac(String algorithm, String key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Percent-encoding of RFC 3986, as OAuth 1 signatures use it. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", URI.create(location).toString());
        exchange.sendResponseHeaders(302, -1);
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("error", error);
        result.addProperty("error_description", description);
        answer(exchange, status, "application/json", result.toString());
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    exchange.getRequestURI().getPath().startsWith("/oauth/") ? "OAuth" : "Bearer");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
