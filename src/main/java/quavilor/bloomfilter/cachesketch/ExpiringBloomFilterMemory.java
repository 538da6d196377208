/*
 * Counts elements in a counting Bloom filter and keeps two time maps beside it. reportRead records
 * how long each element may be cached, and reportWrite puts an element that is still cached into
 * the filter until that time plus the grace period. Each map has a DelayQueue whose entries come
 * due at the recorded time. expire(), called first by most public methods, drains the due entries
 * and either drops them or queues them again. All changes to the counters and maps happen under
 * the filter's own lock. union and intersect read the other filter first and lock only for the
 * update.
 */
package quavilor.bloomfilter.cachesketch;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.HashProvider;
import quavilor.bloomfilter.TimeMap;
import quavilor.bloomfilter.cachesketch.ExpirationQueue.ExpirableItem;

/**
 * In-memory expiring filter: counters of countingBits bits (saturating), the reported read TTLs and the times elements
 * leave the filter. Due elements are removed at the start of every operation.
 */
public class ExpiringBloomFilterMemory<T> implements ExpiringBloomFilter<T> {
    private final FilterBuilder config;
    private final int maxCount;
    private int[] counts;
    /** Element to the end of its longest reported TTL; kept until that end plus the grace period. */
    private TimeMap<T> ttlMap = new TimeMap<>();
    /** Element in the filter to the time it leaves. */
    private TimeMap<T> expirationMap = new TimeMap<>();
    private DelayQueue<ExpirableItem<T>> ttlQueue = new DelayQueue<>();
    private DelayQueue<ExpirableItem<T>> expirationQueue = new DelayQueue<>();

    public ExpiringBloomFilterMemory(FilterBuilder config) {
        this.config = config.complete();
        this.counts = new int[config.size()];
        // The largest value a counter may hold: countingBits 4 gives (1 << 4) - 1 = 15. From 31
        // bits up the shift would overflow int, so the limit is Integer.MAX_VALUE instead.
        this.maxCount = config.countingBits() >= 31 ? Integer.MAX_VALUE : (1 << config.countingBits()) - 1;
    }

    /**
     * DelayQueue.poll returns null while the head is not yet due, so each loop drains only due
     * entries. If the map's time has passed, an expiration entry decrements the element's counters
     * once and a TTL entry is dropped. If the map holds a later time, the entry is queued again at
     * that time, so an entry due at 8000 whose map value became 9000 returns at 9000. An entry
     * with no map value is discarded. TTL times are compared after adding the grace period, the
     * same delay they were queued with.
     */
    private void expire() {
        ExpirableItem<T> item;
        while ((item = expirationQueue.poll()) != null) {
            Long until = expirationMap.get(item.getItem());
            if (until != null && until <= System.currentTimeMillis()) {
                expirationMap.remove(item.getItem());
                decrement(HashProvider.bytes(item.getItem()));
            } else if (until != null) {
                expirationQueue.add(new ExpirableItem<>(item.getItem(), until));
            }
        }
        while ((item = ttlQueue.poll()) != null) {
            Long until = ttlMap.get(item.getItem());
            if (until != null && until + config.gracePeriod() <= System.currentTimeMillis()) {
                ttlMap.remove(item.getItem());
            } else if (until != null) {
                ttlQueue.add(new ExpirableItem<>(item.getItem(), until + config.gracePeriod()));
            }
        }
    }

    /**
     * Raises each of the element's counters, stopping at maxCount, and returns the smallest
     * counter afterwards as the count estimate. Counters 2, 0 and 5 become 3, 1 and 6, and the
     * result is 1.
     */
    private long increment(byte[] bytes) {
        long min = Long.MAX_VALUE;
        for (int position : config.positions(bytes)) {
            if (counts[position] < maxCount) {
                counts[position]++;
            }
            min = Math.min(min, counts[position]);
        }
        return min;
    }

    /**
     * Lowers only counters above zero, so a counter shared with other elements never goes
     * negative; returns the new minimum.
     */
    private long decrement(byte[] bytes) {
        long min = Long.MAX_VALUE;
        for (int position : config.positions(bytes)) {
            if (counts[position] > 0) {
                counts[position]--;
            }
            min = Math.min(min, counts[position]);
        }
        return min;
    }

    private long estimate(byte[] bytes) {
        long min = Long.MAX_VALUE;
        for (int position : config.positions(bytes)) {
            min = Math.min(min, counts[position]);
        }
        return min;
    }

    @Override
    public synchronized boolean contains(byte[] bytes) {
        expire();
        return estimate(bytes) > 0;
    }

    @Override
    public synchronized long getEstimatedCount(T element) {
        expire();
        return estimate(HashProvider.bytes(element));
    }

    @Override
    public synchronized long addAndEstimateCountRaw(byte[] bytes) {
        expire();
        return increment(bytes);
    }

    @Override
    public synchronized long removeAndEstimateCountRaw(byte[] bytes) {
        expire();
        // Decrements only when every position is non-zero. Otherwise nothing changes and 0 is
        // returned, so removing an element that was never added leaves other elements' counters
        // alone.
        return estimate(bytes) > 0 ? decrement(bytes) : 0;
    }

    @Override
    public synchronized boolean isKnown(T element) {
        expire();
        return ttlMap.containsKey(element);
    }

    @Override
    public synchronized List<Boolean> isKnown(List<T> elements) {
        expire();
        return elements.stream().map(ttlMap::containsKey).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean isCached(T element) {
        return getRemainingTTL(element, TimeUnit.MILLISECONDS) != null;
    }

    @Override
    public synchronized Long getRemainingTTL(T element, TimeUnit unit) {
        expire();
        Long until = ttlMap.get(element);
        long now = System.currentTimeMillis();
        // A TTL that has ended but is still within its grace period gives null. isCached is then
        // already false, while isKnown, which checks ttlMap, stays true until expire drops the
        // entry.
        return until == null || until <= now ? null : unit.convert(until - now, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void reportRead(T element, long ttl, TimeUnit unit) {
        if (ttl <= 0) {
            return;
        }
        expire();
        long until = System.currentTimeMillis() + unit.toMillis(ttl);
        Long old = ttlMap.get(element);
        // Only the first report queues an entry; later reports only raise the stored end, and
        // expire requeues when it meets the later value. Example: a ttl of 5 s at time 1000 stores
        // 6000 and, with a 2000 ms grace period, queues 8000. A later report ending at 4000 is
        // ignored by the comparison below.
        if (old == null) {
            ttlQueue.add(new ExpirableItem<>(element, until + config.gracePeriod()));
        }
        if (old == null || old < until) {
            ttlMap.put(element, until);
        }
    }

    @Override
    public synchronized Long reportWrite(T element, TimeUnit unit) {
        // Only an element that some reader still caches enters the filter. It stays until its TTL
        // end plus the grace period, so a TTL end of 6000 with a grace of 2000 keeps it until
        // 8000. The result is the remaining TTL, or null when nothing was added.
        Long remaining = getRemainingTTL(element, TimeUnit.MILLISECONDS);
        if (remaining != null) {
            addUntil(element, ttlMap.get(element) + config.gracePeriod());
        }
        return remaining == null ? null : unit.convert(remaining, TimeUnit.MILLISECONDS);
    }

    /**
     * An element already in expirationMap is not incremented again, so each tracked element
     * accounts for exactly one increment, which expire undoes once. Repeat calls can only move its
     * end later.
     */
    private void addUntil(T element, long until) {
        Long old = expirationMap.get(element);
        if (old == null) {
            increment(HashProvider.bytes(element));
            expirationQueue.add(new ExpirableItem<>(element, until));
        }
        if (old == null || old < until) {
            expirationMap.put(element, until);
        }
    }

    @Override
    public synchronized void softClear() {
        // Keeps the TTL maps, so elements stay known and cached elements still enter the filter on
        // their next write.
        Arrays.fill(counts, 0);
        expirationMap.clear();
        expirationQueue.clear();
    }

    @Override
    public synchronized void clear() {
        softClear();
        ttlMap.clear();
        ttlQueue.clear();
    }

    @Override
    public synchronized BitSet getBitSet() {
        expire();
        BitSet bits = new BitSet(counts.length);
        for (int i = 0; i < counts.length; i++) {
            bits.set(i, counts[i] > 0);
        }
        return bits;
    }

    @Override
    public synchronized ExpiringBloomFilterMemory<T> clone() {
        ExpiringBloomFilterMemory<T> copy = new ExpiringBloomFilterMemory<>(config);
        copy.counts = counts.clone();
        copy.ttlMap = new TimeMap<>(ttlMap);
        copy.expirationMap = new TimeMap<>(expirationMap);
        copy.ttlQueue.addAll(ttlQueue);
        copy.expirationQueue.addAll(expirationQueue);
        return copy;
    }

    @Override
    public boolean union(BloomFilter<T> other) {
        if (!config.isCompatibleTo(other.config())) {
            return false;
        }
        BitSet otherBits = other.getBitSet();
        synchronized (this) {
            // Positions set in the other filter become 1 only where this counter is 0. Existing
            // counts are kept, so union never lowers a counter.
            otherBits.stream().filter(i -> counts[i] == 0).forEach(i -> counts[i] = 1);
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
            for (int i = 0; i < counts.length; i++) {
                if (!otherBits.get(i)) {
                    counts[i] = 0;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized boolean isEmpty() {
        expire();
        return Arrays.stream(counts).allMatch(c -> c == 0);
    }

    @Override
    public FilterBuilder config() {
        return config;
    }

    @Override
    public synchronized TimeMap<T> getExpirationMap() {
        expire();
        return new TimeMap<>(expirationMap);
    }

    @Override
    public synchronized void setExpirationMap(TimeMap<T> map) {
        // Counters restart at zero and each element whose end still lies ahead is added once
        // through addUntil; ended entries are dropped.
        softClear();
        long now = System.currentTimeMillis();
        for (Map.Entry<T, Long> entry : map.entrySet()) {
            if (entry.getValue() > now) {
                addUntil(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public synchronized TimeMap<T> getTimeToLiveMap() {
        expire();
        return new TimeMap<>(ttlMap);
    }

    @Override
    public synchronized void setTimeToLiveMap(TimeMap<T> map) {
        ttlMap.clear();
        ttlQueue.clear();
        long now = System.currentTimeMillis();
        for (Map.Entry<T, Long> entry : map.entrySet()) {
            // Entries are kept while their end plus the grace period lies ahead, the rule expire
            // applies, and are queued with that delay.
            if (entry.getValue() + config.gracePeriod() > now) {
                ttlMap.put(entry.getKey(), entry.getValue());
                ttlQueue.add(new ExpirableItem<>(entry.getKey(), entry.getValue() + config.gracePeriod()));
            }
        }
    }
}
