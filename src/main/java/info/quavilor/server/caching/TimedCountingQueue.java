/*
 * Estimates per-object write rates over a sliding time window. Each object has its own queue of
 * nanosecond timestamps for sampled writes, along with the time tracking of it began. reportWrite
 * or track creates that queue. Old stamps are trimmed lazily on each later write and on each read.
 * getWriteFrequency scales the remaining stamps by samplingFactor and serverCount, because each
 * server is assumed to see only its share of writes.
 */
package info.quavilor.server.caching;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class TimedCountingQueue<T> implements ObjectMetricsApproximator<T> {

    private final long minWindowSize;
    private ConcurrentHashMap<T, StampedQueue> counters;
    private int serverCount;
    private long windowSize;
    private int samplingFactor;
    private AtomicLong writesSeen;

    public long getWindowSize() {
        return windowSize;
    }

    public TimedCountingQueue(long windowSize, int samplingFactor, int serverCount) {
        this(windowSize, windowSize, samplingFactor, serverCount);
    }

    public TimedCountingQueue(long windowSize, long minWindowSize, int samplingFactor, int serverCount) {
        this.serverCount = serverCount;
        // Seconds are converted to nanoseconds to match System.nanoTime stamps.
        this.windowSize = windowSize * 1000000000l;
        this.minWindowSize = minWindowSize * 1000000000l;
        this.samplingFactor = samplingFactor;
        this.counters = new ConcurrentHashMap<>();
        this.writesSeen = new AtomicLong(0);
    }

    @Override
    public void reportWrite(T object) {
        // Only every samplingFactor-th call across all objects is recorded; the counter is bumped
        // afterwards, so the first call is sampled.
        if (writesSeen.get() % samplingFactor == 0) {
            long now = System.nanoTime();

            StampedQueue queue = this.counters.get(object);

            if (queue == null) {
                queue = new StampedQueue();
                queue.counters = new ConcurrentLinkedQueue<>();
                queue.begin = now;
                // If another thread registered a queue first, its queue is used so no stamps are
                // split across two queues.
                StampedQueue currentQueue = this.counters.putIfAbsent(object, queue);
                if(currentQueue != null)
                    queue = currentQueue;
            } else {
                // Trimming before the append keeps each existing queue bounded to the window.
                queue.trim();
            }

            queue.counters.offer(now);
        }
        writesSeen.incrementAndGet();
    }

    @Override
    public void track(T object) {
        // Registers an object with no writes, starting its clock so that after minWindowSize a
        // rate can be reported even without writes.
        this.counters.computeIfAbsent(object, k -> {
            StampedQueue v = new StampedQueue();
            v.counters = new ConcurrentLinkedQueue<>();
            v.begin = System.nanoTime();
            return v;
        });
    }

    @Override
    public Double getWriteFrequency(T object) {
        StampedQueue queue = counters.get(object);

        if (queue != null) {
            queue.trim();

            long elapsed = System.nanoTime() - queue.begin;

            // Elapsed is capped at the window, since older stamps have been trimmed.
            elapsed = elapsed > windowSize ? windowSize : elapsed;

            int writes = queue.counters.size();

            // Example: 2 servers, samplingFactor 5, 4 stamps over a full 10 s window gives 40 /
            // 1e10 = 4e-9 writes per nanosecond.
            if (writes >= 3) {
                return (double) (serverCount * samplingFactor * writes) / (double) elapsed;
            } else
                //Check if we would have had enough writes within the window if we had seen them
                if (elapsed > minWindowSize)
                    return (double) (serverCount * samplingFactor) / (double) elapsed;
        }

        // Null means unknown: the object is not tracked, or it has fewer than 3 stamps and too
        // little time has passed.
        return null;
    }

    public int getQueryCount() {
        return this.counters.size();
    }

    private class StampedQueue {
        ConcurrentLinkedQueue<Long> counters;
        long begin = 0;

        public void trim() {
            // Stamps older than windowSize before now are dropped.
            long cutOff = System.nanoTime() - windowSize;
            counters.removeIf(el -> el < cutOff);
        }
    }

}
