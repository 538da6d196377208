/*
 * Bundles an object with its chosen TTL and whether that TTL was newly estimated rather than kept
 * from a longer one already remaining.
 */
package info.quavilor.server.caching;

import info.quavilor.pluggable.types.data.Cachable;

public class TTLEstimation<T extends Cachable> {

    private final T cachable;
    private final long ttl;
    /**
     * False when a longer remaining TTL replaced the estimate.
     */
    private final boolean ttlIncreased;

    public TTLEstimation(T cachable, long ttl, boolean ttlIncreased) {
        this.cachable = cachable;
        this.ttl = ttl;
        this.ttlIncreased = ttlIncreased;
    }

    public T getCachable() {
        return cachable;
    }

    public long getTTL() {
        return ttl;
    }

    public boolean isTTLIncreased() {
        return ttlIncreased;
    }
}
