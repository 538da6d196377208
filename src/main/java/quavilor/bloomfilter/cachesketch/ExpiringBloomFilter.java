package quavilor.bloomfilter.cachesketch;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.CountingBloomFilter;
import quavilor.bloomfilter.TimeMap;
import quavilor.bloomfilter.memory.BloomFilterMemory;

/**
 * A counting Bloom filter of stale cached elements. Reads report how long caches may hold an element; a write of an
 * element that may still be cached adds it to the filter until that TTL plus the grace period has passed, so the
 * filter has no false negatives for stale copies.
 */
public interface ExpiringBloomFilter<T> extends CountingBloomFilter<T> {

    /**
     * True while a read of the element was reported within its TTL plus the grace period.
     */
    boolean isKnown(T element);

    /**
     * {@link #isKnown(Object)} per element, in input order.
     */
    List<Boolean> isKnown(List<T> elements);

    /**
     * True while the TTL of a reported read has not passed.
     */
    boolean isCached(T element);

    /**
     * The time until the longest reported TTL passes, or null if the element is not cached.
     */
    Long getRemainingTTL(T element, TimeUnit unit);

    /**
     * Records that caches may hold the element for the given TTL from now. Non-positive TTLs are ignored.
     */
    void reportRead(T element, long ttl, TimeUnit unit);

    /**
     * If the element is cached, adds it to the filter until its TTL plus the grace period has passed and returns the
     * remaining TTL; otherwise returns null and leaves the filter unchanged.
     */
    Long reportWrite(T element, TimeUnit unit);

    /**
     * True iff the element was still cached, so clients must be told of the changed filter.
     */
    default boolean reportWrite(T element) {
        return reportWrite(element, TimeUnit.MILLISECONDS) != null;
    }

    default List<Boolean> reportWrites(List<T> elements) {
        return elements.stream().map(this::reportWrite).collect(Collectors.toList());
    }

    /**
     * A plain copy of the current bits.
     */
    default BloomFilter<T> getClonedBloomFilter() {
        BloomFilterMemory<T> copy = new BloomFilterMemory<>(config());
        copy.setBitSet(getBitSet());
        return copy;
    }

    /**
     * Replaces the reads and filter contents by those of an expiring filter, or adds the bits of a plain one.
     */
    default void migrateFrom(BloomFilter<T> old) {
        if (old instanceof ExpiringBloomFilter) {
            ExpiringBloomFilter<T> expiring = (ExpiringBloomFilter<T>) old;
            setTimeToLiveMap(expiring.getTimeToLiveMap());
            setExpirationMap(expiring.getExpirationMap());
        } else {
            union(old);
        }
    }

    /**
     * Empties the filter but keeps the reported reads, so later writes of still cached elements are caught.
     */
    void softClear();

    /**
     * Element to the time (epoch ms) it leaves the filter.
     */
    TimeMap<T> getExpirationMap();

    /**
     * Replaces the filter contents by the given elements, each until its time.
     */
    void setExpirationMap(TimeMap<T> map);

    /**
     * Element to the time (epoch ms) its reported TTL passes.
     */
    TimeMap<T> getTimeToLiveMap();

    void setTimeToLiveMap(TimeMap<T> map);
}
