/*
 * Purges surrogate keys through the Fastly HTTP API, batching up to 256 keys per POST. The service
 * id and API key are set later through setters and must be set before invalidating, since every
 * request path and Fastly-Key header reads them. Single keys and each batch both go through
 * sendInvalidateKeys, whose future is completed by InvalidationResponseListener.
 */
package info.quavilor.invalidators;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import info.quavilor.rest.client.EntityContent;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.util.Inject;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Invalidator implementation for the Fastly CDN
 */
public class FastlyInvalidator implements Invalidator {
    /**
     * Upper bound on the keys in one purge request; invalidateKeys partitions by it and
     * sendInvalidateKeys rejects larger lists.
     */
    private static final int FASTLY_MAX_KEYS = 256;
    private static final URI FASTLY_API = URI.create("https://api.fastly.com/");

    private final RestClient client;
    private String apiKey;
    private URI location;
    private String serviceId;


    @Inject
    public FastlyInvalidator(final RestClient restClient) {
        this.client = restClient;
    }

    /**
     * Invalidates the given key from the Fastly cache.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invalidateKey(String key, boolean soft) {
        return sendInvalidateKeys(List.of(key), soft);
    }

    /**
     * Invalidates all keys which are in the given list from the Fastly cache.
     * <p/>
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> invalidateKeys(List<String> keys, boolean soft) {
        // Lists.partition splits the list into consecutive chunks, so 600 keys become batches of
        // 256, 256 and 88, giving three requests in flight at once; an empty list gives no batches
        // and allOf completes at once.
        CompletableFuture[] result = Lists.partition(keys, FASTLY_MAX_KEYS).stream()
                .map(subList -> sendInvalidateKeys(subList, soft))
                .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(result);
    }

    private CompletableFuture<Void> sendInvalidateKeys(List<String> keys, boolean soft) {
        // Guard for direct callers; batches produced by invalidateKeys never exceed the limit.
        if (keys.size() > FASTLY_MAX_KEYS) {
            throw new IllegalArgumentException("Only 256 invalidation keys are allowed. Got " + keys.size());
        }

        RestRequest request = client.newRequest(FASTLY_API);
        request.path("/service/" + serviceId + "/purge");
        request.accept("application/json");
        request.method(HttpMethod.POST);
        request.header("Fastly-Key", apiKey);
        request.header(HttpHeader.CONTENT_TYPE, "application/json");
        // Soft purge is requested only through this header; the body is identical for hard and
        // soft purges.
        if (soft) {
            request.header("Fastly-Soft-Purge", "1");
        }

        JsonObject jsonObject = new JsonObject();
        JsonArray jsonKeys = new JsonArray();
        keys.forEach(jsonKeys::add);
        // The body has the form {"surrogate_keys": [key1, key2, ...]} with keys in list order.
        jsonObject.add("surrogate_keys", jsonKeys);
        request.content(new EntityContent(JsonObject.class, jsonObject));

        CompletableFuture<Void> sendFuture = new CompletableFuture<>();
        request.send(new InvalidationResponseListener(sendFuture));

        return sendFuture;
    }

    @Override
    public void setTargetLocation(URI location) {
        this.location = location;
    }

    @Override
    public void setAuthentication(String user, String pass) {
    }

    @Override
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Outputs only the class name and the service ID.
     */
    @Override
    public String toString() {
        return FastlyInvalidator.class.getSimpleName() + ": for service " + serviceId;
    }
}
