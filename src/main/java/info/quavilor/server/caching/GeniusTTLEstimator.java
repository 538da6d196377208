/*
 * Derives a cache TTL in seconds from how long an object has gone unmodified, scaled by alpha and
 * clamped to configured bounds. The list variant treats each object's TTL as an expected time
 * between writes. It sums the reciprocals as a combined write rate and takes the reciprocal of
 * that sum as the result's TTL.
 */
package info.quavilor.server.caching;

import info.quavilor.pluggable.types.data.Cachable;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeniusTTLEstimator implements TTLEstimator {

    private final double alpha;
    private final long defaultTTL;
    private final long maxTTL;
    private final long minCacheableTTL;
    private final long minTTL;


    public GeniusTTLEstimator(double alpha, long defaultTTL, long minTTL, long maxTTL, long minCacheableTTL) {
        this.alpha = alpha;
        this.defaultTTL = defaultTTL;
        this.minTTL = minTTL;
        this.maxTTL = maxTTL;
        this.minCacheableTTL = minCacheableTTL;
    }

    @Override
    public long getTTL(double quantile, Cachable object, TimeUnit unit) {
        LocalDateTime now = LocalDateTime.now();

        LocalDateTime lastModified = object.getLastModified();
        if (lastModified == null)
            lastModified = object.getCreatedAt();

        // With neither timestamp available, the object gets the longest allowed TTL.
        if (lastModified == null)
            return unit.convert(this.maxTTL, TimeUnit.SECONDS);

        // Example: last modified 1000 s ago with alpha 0.1 gives ttl 100.
        long ttl = (long) Math.floor(lastModified.until(now, ChronoUnit.SECONDS) * this.alpha);

        // An object never modified since creation gets at least defaultTTL.
        if (lastModified.equals(object.getCreatedAt())) {
            ttl = Math.max(ttl, defaultTTL);
        }

        ttl = Math.min(ttl, this.maxTTL);

        // Values under minCacheableTTL become 0, but the following max lets a positive minTTL
        // raise them again.
        if (ttl < this.minCacheableTTL)
            ttl = 0l;

        ttl = Math.max(ttl, this.minTTL);

        return unit.convert(ttl, TimeUnit.SECONDS);
    }

    @Override
    public long getTTL(double quantile, List<? extends Cachable> queryResult, TimeUnit unit) {

        double writeRate = 0.0D;
        // Example: two objects with TTL 100 give a rate of 0.02 and a combined TTL of 50.
        for (Cachable obj : queryResult) {
            double ttl = getTTL(quantile, obj, TimeUnit.SECONDS);
            if (ttl > 0.0)
                writeRate += 1 / ttl;
            else {
                // One uncacheable object makes the whole result uncacheable, returning 0 before
                // minTTL is applied.
                return 0L;
            }
        }

        // An empty list keeps defaultTTL.
        long ttl = this.defaultTTL;
        if (writeRate > 0.0D) {
            ttl = (long) (1.0 / writeRate);
        }
        ttl = Math.min(ttl, this.maxTTL);

        if (ttl < this.minCacheableTTL)
            ttl = 0L;

        ttl = Math.max(ttl, this.minTTL);

        return unit.convert(ttl, TimeUnit.SECONDS);
    }
}
