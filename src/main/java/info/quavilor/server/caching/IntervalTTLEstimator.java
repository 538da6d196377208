/*
 * Aligns a TTL to a repeating interval grid offset by intervalShift. It also adds alpha intervals
 * for each full interval elapsed since that shift, then clamps the result between minTTL and
 * maxTTL.
 */
package info.quavilor.server.caching;

import info.quavilor.pluggable.types.data.Cachable;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class IntervalTTLEstimator implements TTLEstimator {

    private final long interval;
    private final long intervalShift;
    private final double alpha;
    private final long minTTL;
    private final long maxTTL;

    public IntervalTTLEstimator(long interval, long intervalShift, double alpha, long minTTL, long maxTTL) {
        this.interval = interval;
        this.intervalShift = intervalShift;
        this.alpha = alpha;
        this.minTTL = minTTL;
        this.maxTTL = maxTTL;
    }

    @Override
    public long getTTL(double quantile, Cachable object, TimeUnit unit) {
        long elapsedTime = object.getLastModified().until(LocalDateTime.now(), ChronoUnit.SECONDS);

        // Java's % can be negative when elapsed is below the shift, so adding interval keeps the
        // remainder in [0, interval).
        long remainingInterval = (elapsedTime - intervalShift) % interval;
        if (remainingInterval < 0)
            remainingInterval += interval;

        long remainingTTL = interval - remainingInterval;

        // Example: interval 60, shift 10, elapsed 130, alpha 0.5 gives remainder 0, remainingTTL
        // 60, plus 2 full intervals * 0.5 * 60 = 60, so ttl is 120; long division already floors.
        long ttl = remainingTTL + (long) (Math.floor(Math.max(elapsedTime - intervalShift, 0) / interval) * alpha * interval);

        ttl = Math.min(ttl, maxTTL);
        ttl = Math.max(ttl, minTTL);

        return unit.convert(ttl, TimeUnit.SECONDS);
    }

    @Override
    public long getTTL(double quantile, List<? extends Cachable> queryResult, TimeUnit unit) {
        // Only the most recently modified object decides the TTL; an empty list yields 0.
        return queryResult.stream()
                          .max(Comparator.comparing(Cachable::getLastModified, LocalDateTime::compareTo))
                          .map(obj -> getTTL(quantile, obj, unit)).orElse(0L);
    }
}
