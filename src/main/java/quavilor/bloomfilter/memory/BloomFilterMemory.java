/*
 * Tests membership against m bits, where each element maps to the builder's positions. setBitSet
 * replaces the bits wholesale, and union and intersect merge in a compatible filter's bits.
 */
package quavilor.bloomfilter.memory;

import java.util.BitSet;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.FilterBuilder;

/**
 * A plain Bloom filter of m bits held in memory.
 */
public class BloomFilterMemory<T> implements BloomFilter<T> {
    private final FilterBuilder config;
    private BitSet bits;

    public BloomFilterMemory(FilterBuilder config) {
        this.config = config.complete();
        this.bits = new BitSet(config.size());
    }

    /**
     * Takes a copy of the bits; bits at m and above are ignored.
     */
    public synchronized void setBitSet(BitSet bits) {
        this.bits = (BitSet) bits.clone();
    }

    @Override
    public synchronized boolean contains(byte[] bytes) {
        // An element counts as present only if every one of its positions is set; the first clear
        // position answers false.
        for (int position : config.positions(bytes)) {
            if (!bits.get(position)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized BitSet getBitSet() {
        // get(0, m) returns a new BitSet with positions below m only, which is why bits that
        // setBitSet brings in at m and above never show.
        return bits.get(0, config.size());
    }

    @Override
    public synchronized void clear() {
        bits.clear();
    }

    @Override
    public boolean union(BloomFilter<T> other) {
        if (!config.isCompatibleTo(other.config())) {
            return false;
        }
        BitSet otherBits = other.getBitSet();
        synchronized (this) {
            bits.or(otherBits);
        }
        return true;
    }

    @Override
    public boolean intersect(BloomFilter<T> other) {
        if (!config.isCompatibleTo(other.config())) {
            return false;
        }
        BitSet otherBits = other.getBitSet();
        synchronized (this) {
            bits.and(otherBits);
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Goes through getBitSet, so bits at m and above do not make the filter non-empty.
        return getBitSet().isEmpty();
    }

    @Override
    public FilterBuilder config() {
        return config;
    }
}
