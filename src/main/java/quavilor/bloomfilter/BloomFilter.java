package quavilor.bloomfilter;

import java.util.BitSet;

/**
 * A Bloom filter over the string form of its elements: no false negatives, false positives with the probability its
 * configuration gives.
 */
public interface BloomFilter<T> {

    boolean contains(byte[] bytes);

    default boolean contains(T element) {
        return contains(HashProvider.bytes(element));
    }

    /**
     * A copy of the m bits; bit i is set iff position i is set.
     */
    BitSet getBitSet();

    void clear();

    /**
     * Sets every position the other filter sets. False if the filters are not compatible (size, hashes, hash method).
     */
    boolean union(BloomFilter<T> other);

    /**
     * Clears every position the other filter does not set. False if the filters are not compatible.
     */
    boolean intersect(BloomFilter<T> other);

    boolean isEmpty();

    FilterBuilder config();

    /**
     * The false positive probability (1 - e^(-kn/m))^k after n distinct insertions.
     */
    default double getFalsePositiveProbability(double insertedElements) {
        int k = config().hashes();
        return Math.pow(1 - Math.exp(-k * insertedElements / config().size()), k);
    }
}
