/*
 * Wraps a Redis-backed expiring Bloom filter so that each operation first runs against Redis and,
 * when that call throws a JedisException, runs once more against an in-memory filter. The
 * in-memory filter is the only mutable state, created on the first failure through the
 * synchronized getBackup and then reused by every later fallback. Calls are independent: a success
 * on Redis never touches the backup, and a fallback never touches Redis. A few methods call Redis
 * with no fallback at all.
 */
package info.quavilor.server.services.caching;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.CountingBloomFilter;
import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.TimeMap;
import quavilor.bloomfilter.cachesketch.AbstractExpiringBloomFilterRedis;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilter;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilterMemory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisException;

/**
 * Delegates every filter operation to Redis. When a call fails with a JedisException, it logs the
 * failure and repeats the same call on an in-memory filter. Every call tries Redis first, with no
 * lasting switch, so Redis and the backup can each hold writes the other never saw.
 */
public class BloomFilterAvailabilityWrapper<T> implements ExpiringBloomFilter<T> {
    /**
     * Every fallback logs at error level with the exception, so an outage produces one log entry
     * per failed call, not one per outage.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BloomFilterAvailabilityWrapper.class);
    private final AbstractExpiringBloomFilterRedis<T> redis;
    /**
     * Used only to construct the backup. It is not consulted for config, which reads Redis.
     */
    private final FilterBuilder builder;

    /**
     * Stays null until the first Redis failure, so a healthy Redis never costs memory for a second
     * filter.
     */
    private ExpiringBloomFilter<T> backup;

    /**
     * No Redis call and no backup allocation happen here, so constructing the wrapper succeeds
     * even while Redis is down.
     */
    public BloomFilterAvailabilityWrapper(AbstractExpiringBloomFilterRedis<T> redisBloomFilter, FilterBuilder builder) {
        this.redis = redisBloomFilter;
        this.builder = builder;
    }

    /**
     * The backup field is read and written only inside this method, so synchronizing it ensures
     * that concurrent failing calls share one backup rather than each creating its own.
     */
    private synchronized ExpiringBloomFilter<T> getBackup() {
        // Built from the same builder but without any Redis contents. Answers during an outage
        // reflect only operations reported to it since it was created, and it is kept after Redis
        // recovers.
        if (backup == null) {
            backup = new ExpiringBloomFilterMemory<>(builder);
        }

        return backup;
    }

    @Override
    public boolean isKnown(T element) {
        // Only a JedisException triggers the fallback; any other exception from Redis reaches the
        // caller.
        try {
            return redis.isKnown(element);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            // The retry happens once. An exception thrown by the backup itself propagates to the
            // caller unchanged.
            return getBackup().isKnown(element);
        }
    }

    @Override
    public List<Boolean> isKnown(List<T> elements) {
        try {
            // Failure falls back for the whole list, so every answer in the returned list comes
            // from one filter, never a mix of Redis and backup.
            return redis.isKnown(elements);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().isKnown(elements);
        }
    }

    @Override
    public boolean isCached(T element) {
        try {
            return redis.isCached(element);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().isCached(element);
        }
    }

    @Override
    public Long getRemainingTTL(T element, TimeUnit timeUnit) {
        try {
            return redis.getRemainingTTL(element, timeUnit);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getRemainingTTL(element, timeUnit);
        }
    }

    @Override
    public void reportRead(T element, long TTL, TimeUnit timeUnit) {
        try {
            // A read reported during an outage is recorded only in the backup. Redis never
            // receives it, so once Redis answers again that read is absent there.
            redis.reportRead(element, TTL, timeUnit);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            getBackup().reportRead(element, TTL, timeUnit);
        }
    }

    @Override
    public Long reportWrite(T element, TimeUnit timeUnit) {
        try {
            // Same split as reportRead: a write reported while Redis fails exists only in the
            // backup, and later Redis-answered queries will not reflect it.
            return redis.reportWrite(element, timeUnit);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().reportWrite(element, timeUnit);
        }
    }

    /**
     * Always returns false and changes neither filter.
     */
    public boolean setExpirationEnabled(boolean expirationEnabled) {
        // Nothing is delegated, so neither Redis nor the backup learns the requested setting.
        return false;
    }

    @Override
    public BloomFilter<T> getClonedBloomFilter() {
        try {
            // During an outage the clone copies the backup, which holds only what was reported to
            // it since it was created.
            return redis.getClonedBloomFilter();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getClonedBloomFilter();
        }
    }

    @Override
    public void softClear() {
        try {
            // On success only Redis is cleared and the backup keeps its entries, which resurface
            // at the next outage when getBackup returns the same instance.
            redis.softClear();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            getBackup().softClear();
        }
    }

    /**
     * No fallback here: a Redis failure propagates to the caller.
     */
    public Map<Integer, Long> getCountMap() {
        return redis.getCountMap();
    }

    @Override
    public long getEstimatedCount(T element) {
        try {
            return redis.getEstimatedCount(element);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getEstimatedCount(element);
        }
    }

    @Override
    public long addAndEstimateCountRaw(byte[] bytes) {
        try {
            // Counts are never combined across filters. For example, if Redis has seen some bytes
            // 3 times and then fails, the same bytes added once on the backup give an estimate of
            // 1.
            return redis.addAndEstimateCountRaw(bytes);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().addAndEstimateCountRaw(bytes);
        }
    }

    @Override
    public long removeAndEstimateCountRaw(byte[] bytes) {
        try {
            return redis.removeAndEstimateCountRaw(bytes);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().removeAndEstimateCountRaw(bytes);
        }
    }

    @Override
    public void clear() {
        try {
            // As with softClear, a successful clear leaves the backup's earlier contents in place
            // for the next fallback.
            redis.clear();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            getBackup().clear();
        }
    }

    @Override
    public boolean contains(byte[] bytes) {
        try {
            return redis.contains(bytes);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().contains(bytes);
        }
    }

    @Override
    public BitSet getBitSet() {
        try {
            // Bits come from whichever filter answered, so during an outage they describe the
            // backup only.
            return redis.getBitSet();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getBitSet();
        }
    }

    /**
     * Reads the Redis filter's configuration only, with no fallback.
     */
    public FilterBuilder config() {
        return redis.config();
    }

    @Override
    public CountingBloomFilter<T> clone() {
        try {
            // The returned copy is detached from this wrapper, so later calls on it get no Redis
            // fallback from here.
            return redis.clone();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().clone();
        }
    }

    @Override
    public boolean union(BloomFilter<T> other) {
        try {
            // The other filter is merged into exactly one target. A union done during an outage is
            // missing from Redis afterwards.
            return redis.union(other);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().union(other);
        }
    }

    @Override
    public boolean intersect(BloomFilter<T> other) {
        try {
            // Like union, the intersection changes only the filter that answered.
            return redis.intersect(other);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().intersect(other);
        }
    }

    @Override
    public boolean isEmpty() {
        try {
            return redis.isEmpty();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().isEmpty();
        }
    }

    /**
     * Migrates into Redis only; the backup is not touched, and a Redis failure propagates.
     */
    public void migrateFrom(BloomFilter<T> old) {
        redis.migrateFrom(old);
    }

    @Override
    public TimeMap<T> getExpirationMap() {
        try {
            // The map returned during an outage is the backup's, not a view of Redis.
            return redis.getExpirationMap();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getExpirationMap();
        }
    }

    @Override
    public void setExpirationMap(TimeMap<T> timeMap) {
        try {
            // A map set while Redis fails lands only in the backup, and Redis keeps its previous
            // map.
            redis.setExpirationMap(timeMap);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            getBackup().setExpirationMap(timeMap);
        }
    }

    @Override
    public TimeMap<T> getTimeToLiveMap() {
        try {
            return redis.getTimeToLiveMap();
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            return getBackup().getTimeToLiveMap();
        }
    }

    @Override
    public void setTimeToLiveMap(TimeMap<T> timeMap) {
        try {
            // Same rule as setExpirationMap: on failure only the backup's TTL map is replaced.
            redis.setTimeToLiveMap(timeMap);
        } catch (JedisException ex) {
            LOG.error("Redis unavailable.", ex);
            getBackup().setTimeToLiveMap(timeMap);
        }
    }
}
