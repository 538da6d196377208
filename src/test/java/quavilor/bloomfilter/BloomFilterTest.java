/*
 * Exercises the Bloom filter stack end to end. It covers FilterBuilder's sizing, counting add and
 * remove, and the read, write and expiry cycle of the in-memory expiring filter. It also checks
 * the JSON form against positions recomputed with the named hash method, and shows the expiration
 * queue handing items to its callback.
 */
package quavilor.bloomfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import quavilor.bloomfilter.cachesketch.ExpirationQueueMemory;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilter;
import quavilor.bloomfilter.cachesketch.ExpiringBloomFilterMemory;
import quavilor.bloomfilter.json.BloomFilterConverter;

class BloomFilterTest {

    /**
     * Builds an in-memory expiring filter sized for 1000 elements at a 1% false-positive rate,
     * with only the grace period varying between tests.
     */
    private static ExpiringBloomFilter<String> filter(long gracePeriod) {
        return new ExpiringBloomFilterMemory<>(new FilterBuilder(1000, 0.01).gracePeriod(gracePeriod));
    }

    @Test
    void sizingAndNoFalseNegatives() {
        FilterBuilder config = new FilterBuilder(10000, 0.05f);
        // The expected values agree with the usual optimum: -10000·ln 0.05/(ln 2)² ≈ 62352.2,
        // rounded up to 62353 bits, and 62353/10000·ln 2 ≈ 4.32, giving 4 hashes.
        assertEquals(62353, config.size());
        assertEquals(4, config.hashes());

        CountingBloomFilter<String> filter = new FilterBuilder(1000, 0.01).buildCountingBloomFilter();
        for (int i = 0; i < 1000; i++) {
            filter.addAndEstimateCount("/db/Todo/" + i);
        }
        for (int i = 0; i < 1000; i++) {
            assertTrue(filter.contains("/db/Todo/" + i));
        }
        // Even with all 1000 planned elements present, the estimated false-positive rate must stay
        // just above the configured 0.01.
        assertTrue(filter.getFalsePositiveProbability(1000) < 0.011);
    }

    @Test
    void countingAddAndRemove() {
        CountingBloomFilter<String> filter = new FilterBuilder().size(1000).hashes(5).countingBits(16).complete()
                .buildCountingBloomFilter();
        // After two adds of "a", its counters hold 2. The first remove returns false because "a"
        // is still contained. Only the second remove, which brings the count to 0, returns true
        // and leaves the filter empty.
        filter.addAndEstimateCount("a");
        assertEquals(2, filter.addAndEstimateCount("a"));
        assertEquals(2, filter.getEstimatedCount("a"));
        assertFalse(filter.remove("a"));
        assertTrue(filter.contains("a"));
        assertTrue(filter.remove("a"));
        assertFalse(filter.contains("a"));
        assertEquals(0, filter.getEstimatedCount("a"));
        assertTrue(filter.isEmpty());
    }

    @Test
    void writeOfCachedKeyIsContainedUntilTtlAndGracePeriodPass() throws Exception {
        ExpiringBloomFilter<String> filter = filter(300);
        // A write enters the filter only for a key that was reported as read and is still cached.
        // The return value says whether the filter changed.
        assertFalse(filter.reportWrite("/db/Todo/1"), "never read: not cached, filter unchanged");
        assertFalse(filter.contains("/db/Todo/1"));
        assertFalse(filter.isKnown("/db/Todo/1"));
        assertNull(filter.getRemainingTTL("/db/Todo/1", TimeUnit.SECONDS));

        filter.reportRead("/db/Todo/1", 300, TimeUnit.MILLISECONDS);
        assertTrue(filter.isKnown("/db/Todo/1"));
        assertTrue(filter.isCached("/db/Todo/1"));
        long remaining = filter.getRemainingTTL("/db/Todo/1", TimeUnit.MILLISECONDS);
        assertTrue(remaining > 0 && remaining <= 300);
        assertEquals(List.of(true, false), filter.isKnown(List.of("/db/Todo/1", "/db/Todo/2")));

        // The batch form answers per key, in input order. Only the cached key is written, so the
        // expiration map ends up with that single entry.
        assertEquals(List.of(true, false), filter.reportWrites(List.of("/db/Todo/1", "/db/Todo/2")));
        assertTrue(filter.contains("/db/Todo/1"));
        assertEquals(1, filter.getExpirationMap().size());

        // At 400 ms the 300 ms TTL has passed, so the key is no longer cached and a new write is
        // ignored. It stays contained, though, until the grace period also ends.
        Thread.sleep(400);
        assertFalse(filter.isCached("/db/Todo/1"));
        assertNull(filter.getRemainingTTL("/db/Todo/1", TimeUnit.SECONDS));
        assertTrue(filter.contains("/db/Todo/1"), "stale copies may be served during the grace period");
        assertTrue(filter.isKnown("/db/Todo/1"));
        assertFalse(filter.reportWrite("/db/Todo/1"));

        // At about 700 ms both the TTL and the 300 grace period have elapsed, so the key leaves
        // the filter and nothing is left.
        Thread.sleep(300);
        assertFalse(filter.contains("/db/Todo/1"));
        assertFalse(filter.isKnown("/db/Todo/1"));
        assertTrue(filter.isEmpty());
    }

    @Test
    void softClearKeepsReadsClearForgetsThem() {
        ExpiringBloomFilter<String> filter = filter(0);
        filter.reportRead("q", 60, TimeUnit.SECONDS);
        assertTrue(filter.reportWrite("q"));
        // softClear empties the bits but keeps the record of reads, so a later write to "q" sets
        // them again. clear forgets the reads as well, so the same write is then refused.
        filter.softClear();
        assertFalse(filter.contains("q"));
        assertTrue(filter.reportWrite("q"));
        assertTrue(filter.contains("q"));

        ExpiringBloomFilterMemory<String> migrated = new ExpiringBloomFilterMemory<>(filter.config());
        // The migrated filter takes over both the contained bits and the cached state of the
        // source filter.
        migrated.migrateFrom(filter);
        assertTrue(migrated.contains("q"));
        assertTrue(migrated.isCached("q"));

        filter.clear();
        assertFalse(filter.contains("q"));
        assertFalse(filter.reportWrite("q"));
    }

    @Test
    void jsonCarriesBitsSizeAndHashes() {
        ExpiringBloomFilter<String> filter = filter(0);
        filter.reportRead("/db/Todo/1", 60, TimeUnit.SECONDS);
        filter.reportWrite("/db/Todo/1");

        JsonObject json = BloomFilterConverter.toJson(filter).getAsJsonObject();
        int m = json.get("m").getAsInt();
        int k = json.get("k").getAsInt();
        assertEquals(filter.config().size(), m);
        assertEquals(filter.config().hashes(), k);
        assertEquals("Murmur3KirschMitzenmacher", json.get("hashMethod").getAsString());
        byte[] bits = Base64.getDecoder().decode(json.get("bits").getAsString());
        // The bits are packed eight to a byte, so m bits need (m + 7) / 8 bytes; for example, m =
        // 9 needs 2.
        assertEquals((m + 7) / 8, bits.length);

        HashProvider.HashMethod method = HashProvider.HashMethod.valueOf(json.get("hashMethod").getAsString());
        // Rehashing the key with the named method, m and k must reproduce its positions. Position
        // p sits in byte p / 8 at bit p % 8, counted from the least significant bit; for example,
        // position 13 is byte 1, mask 1 << 5.
        int[] positions = method.hash("/db/Todo/1".getBytes(StandardCharsets.UTF_8), m, k);
        for (int position : positions) {
            assertTrue((bits[position / 8] & (1 << (position % 8))) != 0);
        }
    }

    @Test
    void expirationQueueHandsOverItemsAfterTheirTtl() throws Exception {
        CompletableFuture<String> expired = new CompletableFuture<>();
        long start = System.nanoTime();
        // The callback completes the future with the item once its 200 ms TTL has run out. The 190
        // ms lower bound leaves room for timer jitter.
        new ExpirationQueueMemory<String>(item -> expired.complete(item.getItem()))
                .addTTL("query", TimeUnit.MILLISECONDS.toNanos(200), TimeUnit.NANOSECONDS);
        assertEquals("query", expired.get(5, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(190));
    }
}
