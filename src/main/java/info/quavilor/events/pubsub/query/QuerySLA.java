/*
 * Holds a query's service terms: the TTL in milliseconds plus flags for materialising, an initial
 * result and TTL extension. The constructors chain, so each one sets a prefix of these fields and
 * leaves the rest at their defaults.
 */
package info.quavilor.events.pubsub.query;

import java.time.Duration;
import java.util.Objects;

public class QuerySLA {

    /**
     * Defaults to 3,600,000 ms, which is one hour.
     */
    private long ttl = 3600 * 1000;
    private boolean materialize = false;
    private boolean initialResultRequest = false;
    private boolean ttlExtensionRequest = false;

    public QuerySLA() {
    }

    public QuerySLA(long ttl) {
        this.ttl = ttl;
    }

    public QuerySLA(long ttl, boolean materialize) {
        this(ttl);
        this.materialize = materialize;
    }

    public QuerySLA(long ttl, boolean materialize, boolean initialResultRequest, boolean ttlExtensionRequest) {
        this(ttl, materialize);
        this.initialResultRequest = initialResultRequest;
        this.ttlExtensionRequest = ttlExtensionRequest;
    }

    public long getTtl() {
        return ttl;
    }

    public Duration getTtlDuration() {
        return Duration.ofMillis(ttl);
    }

    public void setTTL(long TTL) {
        ttl = TTL;
    }

    /**
     * Compares materialize, ttl and initialResultRequest, and not ttlExtensionRequest.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuerySLA)) return false;
        QuerySLA querySLA = (QuerySLA) o;
        return materialize == querySLA.materialize && ttl == querySLA.ttl && initialResultRequest == querySLA.initialResultRequest;
    }

    public void setMaterialize(boolean materialize) {
        this.materialize = materialize;
    }

    public boolean isMaterialize() {
        return materialize;
    }

    /**
     * Hashes only materialize, which equal objects always share, so it stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(materialize);
    }

    /**
     * The defaults print "{ ttl: 3600000}", and adding materialize gives "{ ttl: 3600000,
     * materialize}". ttlExtensionRequest is never printed.
     */
    @Override
    public String toString() {
        return "{ ttl: " +
                ttl +
                (initialResultRequest ? ", initialResultRequest" : "") +
                (materialize ? ", materialize" : "") +
                "}";
    }

    public void setInitialResultRequest(boolean initialResultRequest) {
        this.initialResultRequest = initialResultRequest;
    }

    public void setTTLExtensionRequest(boolean ttlExtensionRequest) {
        this.ttlExtensionRequest = ttlExtensionRequest;
    }

    public boolean isInitialResultRequest() {
        return initialResultRequest;
    }

    public boolean isTTLExtensionRequest() {
        return ttlExtensionRequest;
    }
}
