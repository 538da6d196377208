/*
 * Strategy for computing cache TTLs for single objects and whole query results in a requested time
 * unit. estimate builds on the per-object form, working in seconds.
 */
package info.quavilor.server.caching;

import info.quavilor.pluggable.types.data.Cachable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface TTLEstimator {

    long getTTL(double quantile, List<? extends Cachable> queryResult, TimeUnit unit);

    long getTTL(double quantile, Cachable object, TimeUnit unit);

    default <T extends Cachable> TTLEstimation<T> estimate(T object, Long remainingTTL, double quantile) {
        long estimatedTTL = (long) Math.floor(this.getTTL(quantile, object, TimeUnit.SECONDS));
        boolean newHighestTTL = true;

        // A longer remaining TTL wins, so estimate never shortens an existing one; null means
        // nothing remains to compare.
        if (remainingTTL != null && remainingTTL > estimatedTTL) {
            estimatedTTL = remainingTTL;
            newHighestTTL = false;
        }

        return new TTLEstimation<>(object, estimatedTTL, newHighestTTL);
    }
}
