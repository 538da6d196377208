package info.quavilor.invalidators;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * This class defines methods to invalidate keys in reverse proxies.
 */
public interface Invalidator {

    /**
     * Invalidates the given key from the reverse proxies cache.
     * Either asynchronously (soft), i.e. the key is marked as invalid and the cache slot lookup is performed in
     * background, or synchronously (hard), i.e. the cache slot is immediately freed.
     *
     * @param key  the cache key to invalidate
     * @param soft true, if the reverse proxy should invalidate the key asynchronously, false otherwise
     * @return a future which completes when the operation was completed succesfully.
     */
    public CompletableFuture<Void> invalidateKey(String key, boolean soft);

    /**
     * Invalidates the given key from the reverse proxies cache hard, i.e. the cache slot is immediately freed.
     *
     * @param key the cache key to invalidate
     * @return a future which completes when the operation was completed succesfully.
     */
    public default CompletableFuture<Void> invalidateKey(String key) {
        // This delegates with soft set to false, so a hard purge is the default. Implementations
        // that only warn about soft invalidation send the same request for both overloads, so the
        // choice changes nothing for them.
        return invalidateKey(key, false);
    }

    /**
     * Invalidates the given keys from the reverse proxies cache.
     * Either asynchronously (soft), i.e. the key is marked as invalid and the cache slot lookup is performed in
     * background, or synchronously (hard), i.e. all cache slots are immediately freed.
     *
     * @param keys a list of cache keys to invalidate
     * @param soft true, if the reverse proxy should invalidate the keys asynchronously, false otherwise
     * @return a future which completes when the operation was completed succesfully.
     */
    public CompletableFuture<Void> invalidateKeys(List<String> keys, boolean soft);

    /**
     * Invalidates the given keys from the reverse proxies cache hard, i.e. all cache slots are immediately freed.
     *
     * @param keys a list of cache keys to invalidate
     * @return a future which completes when the operation was completed succesfully.
     */
    public default CompletableFuture<Void> invalidateKeys(List<String> keys) {
        // This has the same hard default as the single-key overload. How the keys are grouped into
        // requests is left to the implementation, for example one request per key or batches of
        // several keys per request. Either way, the returned future should only complete once
        // every key has been handled.
        return invalidateKeys(keys, false);
    }

    /**
     * Sets the location of the reverse proxy which should be invalidated.
     *
     * @param location the location of the reverse proxy
     */
    public void setTargetLocation(URI location);

    /**
     * Sets user authentication information.
     *
     * @param user the user
     * @param pass the password
     */
    public void setAuthentication(String user, String pass);

    /**
     * Sets the API key to authenticate at the reverse proxy.
     *
     * @param apiKey the api key to use
     */
    public void setApiKey(String apiKey);

    /**
     * Sets the reverse proxy service identifier
     *
     * @param serviceId the service identifier
     */
    public void setServiceId(String serviceId);
}
