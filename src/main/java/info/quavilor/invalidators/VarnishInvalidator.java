/*
 * Purges keys from a Varnish cache by sending one PURGE request per key to the location given
 * through setTargetLocation, which must be set before invalidating. The key travels in the
 * surrogate-key header alongside an authorization token generated once in the constructor.
 * InvalidationResponseListener completes each request's future.
 */
package info.quavilor.invalidators;

import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.services.TokenService;

import java.net.URI;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invalidator implementation for Varnish Cache
 */
public class VarnishInvalidator implements Invalidator {

	private static final Logger LOG = LoggerFactory.getLogger(VarnishInvalidator.class);

	private final String token;
	private RestClient client;
	private URI location;

	@Inject
	public VarnishInvalidator(RestClient client, TokenService tokenService) {
		this.client = client;
		// The token is valid for 1825 days from construction and is reused for all requests of
		// this instance.
		this.token = "BAT " + tokenService
				.generateToken(new ObjectId(9), new ObjectId[0], Instant.now(),
						Instant.now().plus(1825L, ChronoUnit.DAYS));
	}

	/**
	 * Invalidates the given key from the Varnish cache.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<Void> invalidateKey(String key, boolean soft) {
		// Soft invalidation only logs a warning; the same PURGE request is sent.
		if (soft) {
			LOG.warn("Soft invalidation is not supported.");
		}

		RestRequest request = client.newRequest(location);
		request.method("PURGE");
		// No path or body is set; the key is carried only in this header.
		request.header(QuavilorHttpHeader.SURROGATE_KEY.toString(), key);
		request.header(HttpHeader.AUTHORIZATION.asString(), token);

		CompletableFuture<Void> sendFuture = new CompletableFuture<>();
		request.send(new InvalidationResponseListener(sendFuture));

		return sendFuture;
	}

	/**
	 * Invalidates all keys which are in the given list from the Varnish cache.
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
		// The joined future fails if any single purge fails; an empty list completes immediately.
		return CompletableFuture.allOf(futures);
	}

	@Override
	public void setTargetLocation(URI location) {
		this.location = location;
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
