/*
 * Purges cache keys by sending one authenticated POST per key to a purge path on the configured
 * target location. The constructor builds the app-specific path prefix and an authorization token
 * once. setTargetLocation must be called before any invalidation, because each request is built
 * from the stored location. invalidateKeys fans out to invalidateKey and joins the resulting
 * futures, and InvalidationResponseListener completes each future when its response arrives.
 */
package info.quavilor.invalidators;

import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.config.QuavilorConfiguration;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.InvalidationService;
import info.quavilor.server.services.TokenService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invalidator implementation which purges keys through the app's purge endpoint
 */
public class BaqendInvalidator implements Invalidator {

    private static final Logger LOG = LoggerFactory.getLogger(InvalidationService.class);

    private final RestClient client;
    private final String token;
    private final String prefix;
    private final URI fastlyURI;
    private final String appHost;
    /**
     * Set only through setTargetLocation and read on every request, so it cannot be final like the
     * other fields.
     */
    private URI bbqLocation;


    @Inject
    public BaqendInvalidator(RestClient restClient, TokenService tokenService, QuavilorConfiguration configuration) {
        this.client = restClient;
        this.appHost = configuration.app() + ".app.appserver.example";
        this.fastlyURI = URI.create("http://global.prod.fastly.net");
        // The token is generated once per instance, is valid for 1825 days from construction, and
        // is sent unchanged in every purge request.
        this.token = "BAT " + tokenService.generateToken(new ObjectId(9), new ObjectId[0], Instant.now(),
                Instant.now().plus(1825L, ChronoUnit.DAYS));
        this.prefix = "/app/" + configuration.app() + "/purge/";
    }

    /**
     * Invalidates the given key by sending a purge request to the target location.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invalidateKey(String key, boolean soft) {
        // The soft flag only produces a warning; the request sent is the same hard purge either
        // way.
        if (soft) {
            LOG.warn("Soft invalidation is not supported.");
        }

        RestRequest request = client.newRequest(bbqLocation);
        try {
            // The key is form-encoded so it stays a single path segment; for example "a b/c"
            // becomes "a+b%2Fc" and is appended directly after the prefix.
            request.path(prefix + URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        request.method("POST");
        request.header(HttpHeader.AUTHORIZATION.asString(), token);

        CompletableFuture<Void> sendFuture = new CompletableFuture<>();
        request.send(new InvalidationResponseListener(sendFuture));

        return sendFuture;
    }

    /**
     * Invalidates all keys which are in the given list, one purge request per key.
     * <p/>
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invalidateKeys(List<String> keys, boolean soft) {
        CompletableFuture<Void>[] futures = new CompletableFuture[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            futures[i] = invalidateKey(keys.get(i), soft);
        }
        // The result completes only when every per-key future completes and fails if any of them
        // fails; an empty list yields an already completed future.
        return CompletableFuture.allOf(futures);
    }

    @Override
    public void setTargetLocation(URI location) {
        bbqLocation = location;
    }

    /**
     * Unused authentication information
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void setAuthentication(String user, String pass) {

    }

    /**
     * Unused authentication information
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void setApiKey(String apiKey) {

    }

    /**
     * Unused authentication information
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void setServiceId(String serviceId) {

    }
}
