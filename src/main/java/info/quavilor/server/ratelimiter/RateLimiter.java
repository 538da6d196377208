/*
 * Estimates how often an item was reported within a sliding time window. It keeps a ring of
 * counting Bloom filters, each covering one block of blockLength milliseconds. Reports go into the
 * filter at currentPosition. Rotation advances the position and clears the filter it lands on, so
 * the oldest block is dropped. A count is the sum of the estimates from all blocks, so it covers
 * between blockCount-1 and blockCount block lengths of history. Every public read or write except
 * the WithoutRotation variants rotates first, so stale blocks are dropped before use.
 */
package info.quavilor.server.ratelimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.CountingBloomFilter;
import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.HashProvider;

public class RateLimiter {

    private final int blockCount;
    private final long blockLength;
    private final ArrayList<CountingBloomFilter<String>> filters;
    private long lastRotation;
    private int currentPosition;
    /**
     * Volatile so the unlocked check in rotate sees a rotation made by another thread.
     */
    private volatile long nextRotation;

    public RateLimiter(FilterBuilder config, int blockCount, long blockLength, TimeUnit unit) {
        this.blockCount = blockCount;
        this.blockLength = TimeUnit.MILLISECONDS.convert(blockLength, unit);
        this.currentPosition = 0;
        this.lastRotation = System.currentTimeMillis();
        this.nextRotation = lastRotation + this.blockLength;

        this.filters = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            filters.add(config.buildCountingBloomFilter());
        }
    }

    public static RateLimiter createSimpleRateLimiter(int allowedSizeInBytes) {
        return createSimpleRateLimiter(allowedSizeInBytes, 60, TimeUnit.MINUTES, 32);
    }

    /**
     * Uses six blocks and sizes each filter so that all six filters together, with `bits`-bit
     * counters, fit the byte budget. For example, 1,000,000 bytes at 32 bits gives 8,000,000 / 192
     * = 41,666 counters per filter. The default one-hour window gives blocks of 600,000 ms.
     */
    public static RateLimiter createSimpleRateLimiter(int allowedSizeInBytes, int totalTimeWindow, TimeUnit unit, int bits) {
        int count = 6;
        FilterBuilder config = new FilterBuilder()
                .size(allowedSizeInBytes * 8 / (count * bits))
                .hashFunction(HashProvider.HashMethod.Murmur3KirschMitzenmacher)
                .hashes(5)
                .countingBits(bits)
                .complete();

        long blockSize = TimeUnit.MILLISECONDS.convert(totalTimeWindow, unit) / count;
        return new RateLimiter(config, count, blockSize, TimeUnit.MILLISECONDS);
    }

    private void rotate() {
        long now = System.currentTimeMillis();
        if (now > nextRotation) {
            synchronized (this) {
                // locked checking here is necessary to avoid that two try to rotate at the same time
                while (now > nextRotation) {
                    lastRotation = nextRotation;
                    nextRotation = lastRotation + blockLength;
                    currentPosition = (currentPosition + 1) % blockCount;
                    filters.get(currentPosition).clear();
                }
            }
        }
    }

    public void report(String item) {
        rotate();
        // The estimate returned by addAndEstimateCount is discarded; reportAndCount computes a
        // windowed sum instead.
        filters.get(currentPosition).addAndEstimateCount(item);
    }

    public long reportAndCount(String item) {
        report(item);
        // The count includes the report just made.
        return getCountWithoutRotation(item);
    }

    public long getCount(String item) {
        rotate();
        return getCountWithoutRotation(item);
    }

    public long getCountWithoutRotation(String item) {
        return filters.stream().mapToLong(f -> f.getEstimatedCount(item)).sum();
    }

    public List<Long> getBlockCountsWithoutRotation(String item) {
        return filters.stream().map(f -> f.getEstimatedCount(item)).collect(Collectors.toList());
    }

    public double getFalsePositiveProbability(long requests) {
        // all filters are configured the same -> take the first
        return filters.get(0).getFalsePositiveProbability(requests);
    }

    public void clear() {
        filters.forEach(BloomFilter::clear);
    }

    /**
     * Removes the item repeatedly until each filter no longer reports containing it, which drops
     * all of its counted occurrences.
     */
    public void clear(String id) {
        filters.forEach(f -> {
            while (f.contains(id)) {
                f.remove(id);
            }
        });
    }
}
