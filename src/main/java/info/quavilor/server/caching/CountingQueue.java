/*
 * Estimates how often each object is written from a bounded first-in-first-out sample of writes
 * plus a per-object count of how many times that object appears in the sample. reportWrite records
 * only every samplingFactor-th call. When the queue is full, it drops the oldest entry and
 * decrements that entry's count before appending the new one. getWriteFrequency multiplies the
 * count back by samplingFactor and divides by currentWindow, the nanoseconds since construction at
 * the last sampled write.
 */
package info.quavilor.server.caching;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class CountingQueue<T> implements ObjectMetricsApproximator<T> {

    private int maxEntries;
    private ConcurrentHashMap<T, Long> counters;
    private ConcurrentLinkedQueue<T> queue;
    private long currentWindow;
    private final long startTime = System.nanoTime();
    private int samplingFactor;
    private AtomicLong writesSeen;

    public CountingQueue(int maxEntries, int samplingFactor) {
        this.maxEntries = maxEntries;
        this.samplingFactor = samplingFactor;
        this.counters = new ConcurrentHashMap<>(maxEntries);
        this.queue = new ConcurrentLinkedQueue<>();
        this.currentWindow = System.nanoTime();
        this.writesSeen = new AtomicLong(0);
    }

    @Override
    public void reportWrite(T object) {
        // With samplingFactor 3, calls 0, 3, 6 and so on are recorded; the counter is bumped
        // afterwards, so the very first call is always sampled.
        if (writesSeen.get() % samplingFactor == 0) {

            if (this.queue.size() >= maxEntries) {
                T last = queue.poll();
                // Returning null removes the key, so counters holds only objects still present in
                // the queue.
                this.counters.compute(last, (k, v) -> {
                    if (v > 1)
                        return (v = v - 1);
                    return null;
                });
            }

            this.queue.offer(object);
            this.counters.compute(object, (k, v) -> {
                if (v == null)
                    return 1l;
                return (v = v + 1);
            });

            // Updated only on sampled writes; the constructor's value is a raw nanoTime reading,
            // not an elapsed span.
            this.currentWindow = System.nanoTime() - this.startTime;
        }
        writesSeen.incrementAndGet();
    }

    @Override
    public Double getWriteFrequency(T object) {
        Long writes = counters.get(object);
        if (writes != null) {
            // Example: samplingFactor 10, 5 sampled writes, window 2e9 ns gives 50 / 2e9 = 2.5e-8
            // writes per nanosecond.
            return (double) (this.samplingFactor * writes) / ((double) this.currentWindow);
        }
        return 0.0;
    }

    @Override
    public void track(T object) {
        // No per object tracking
    }

    public int getCurrentQueueSize() {
        return this.queue.size();
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }
}
