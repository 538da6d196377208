package quavilor.bloomfilter;

/**
 * A Bloom filter that keeps a counter per position, so elements can be removed again. The estimated count of an
 * element is the smallest counter at its positions; it is never below the true count unless a counter saturated.
 */
public interface CountingBloomFilter<T> extends BloomFilter<T> {

    long getEstimatedCount(T element);

    /**
     * Increments the counters at the positions of the bytes and returns the new estimated count.
     */
    long addAndEstimateCountRaw(byte[] bytes);

    /**
     * Decrements the counters at the positions of the bytes, if all are set, and returns the new estimated count.
     */
    long removeAndEstimateCountRaw(byte[] bytes);

    default long addAndEstimateCount(T element) {
        return addAndEstimateCountRaw(HashProvider.bytes(element));
    }

    /**
     * Removes one occurrence; true if the element is no longer contained.
     */
    default boolean remove(T element) {
        return removeAndEstimateCountRaw(HashProvider.bytes(element)) <= 0;
    }

    CountingBloomFilter<T> clone();
}
