/*
 * Implements the expiring counting filter on Redis for subclasses that only supply decode. Each
 * operation that reaches Redis builds a list of elements or positions; eval prefixes the current
 * time, that time minus the grace period and the grace period, joins the shared Lua helpers to the
 * operation's script and runs it on a pooled connection. Because the helpers first drop due
 * elements and stale reads, each call works on an up-to-date state. All times come from the
 * calling machine's clock.
 */
package quavilor.bloomfilter.cachesketch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.FilterBuilder;
import quavilor.bloomfilter.HashProvider;
import quavilor.bloomfilter.TimeMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Expiring filter held in Redis under keys prefixed with the configured name, shared by every server: a hash of
 * counters, a bitmap of the positions with a counter above 0, a sorted set of read TTL ends, a sorted set of the
 * times elements leave the filter and a hash of the positions of the elements in the filter. Each operation is one Lua
 * script that first removes due elements, so concurrent servers see and change a consistent state. Redis failures
 * surface as {@link redis.clients.jedis.exceptions.JedisException}.
 */
public abstract class AbstractExpiringBloomFilterRedis<T> implements ExpiringBloomFilter<T> {
    // ARGV[1] = now, ARGV[2] = now - grace period, ARGV[3] = grace period (all ms); the operation's own arguments
    // start at ARGV[4].
    private static final String PREAMBLE = String.join("\n",
            "local function inc(p)",
            "  redis.call('SETBIT', KEYS[2], p, 1)",
            "  return redis.call('HINCRBY', KEYS[1], p, 1)",
            "end",
            "local function dec(p)",
            "  local c = redis.call('HINCRBY', KEYS[1], p, -1)",
            "  if c <= 0 then redis.call('HDEL', KEYS[1], p); redis.call('SETBIT', KEYS[2], p, 0); c = 0 end",
            "  return c",
            "end",
            "local function add(key, f, from, to)",
            "  local old = redis.call('ZSCORE', KEYS[4], key)",
            "  if not old then",
            "    local ps = {}",
            "    for i = from, to do inc(ARGV[i]); ps[#ps + 1] = ARGV[i] end",
            "    redis.call('HSET', KEYS[5], key, table.concat(ps, ' '))",
            "  end",
            "  if not old or tonumber(old) < f then redis.call('ZADD', KEYS[4], string.format('%.0f', f), key) end",
            "end",
            "for _, key in ipairs(redis.call('ZRANGEBYSCORE', KEYS[4], '-inf', ARGV[1])) do",
            "  local ps = redis.call('HGET', KEYS[5], key)",
            "  if ps then for p in string.gmatch(ps, '%d+') do dec(p) end end",
            "  redis.call('HDEL', KEYS[5], key)",
            "  redis.call('ZREM', KEYS[4], key)",
            "end",
            "redis.call('ZREMRANGEBYSCORE', KEYS[3], '-inf', ARGV[2])",
            "");
    /**
     * Returns 1 only if every position's bit is set; it stops at the first clear bit.
     */
    private static final String CONTAINS =
            "for i = 4, #ARGV do if redis.call('GETBIT', KEYS[2], ARGV[i]) == 0 then return 0 end end return 1";
    /**
     * Smallest counter over the positions, a missing hash field counting as 0; the i == 4 test
     * seeds min with the first position's value, so counters 3, 1, 2 give 1.
     */
    private static final String ESTIMATE = "local min = 0 for i = 4, #ARGV do"
            + " local c = tonumber(redis.call('HGET', KEYS[1], ARGV[i]) or '0')"
            + " if i == 4 or c < min then min = c end end return min";
    /**
     * Increments every position and returns the smallest new counter; these counts are not
     * recorded in the positions hash, so the expiry sweep never takes them back.
     */
    private static final String ADD = "local min = 0 for i = 4, #ARGV do"
            + " local c = inc(ARGV[i]) if i == 4 or c < min then min = c end end return min";
    /**
     * Returns 0 without touching any counter if a bit is clear, so removing an absent element
     * cannot lower other elements' counters; otherwise decrements each and returns the smallest
     * result.
     */
    private static final String REMOVE = "for i = 4, #ARGV do"
            + " if redis.call('GETBIT', KEYS[2], ARGV[i]) == 0 then return 0 end end"
            + " local min = 0 for i = 4, #ARGV do local c = dec(ARGV[i]) if i == 4 or c < min then min = c end end"
            + " return min";
    /**
     * One 0 or 1 per element in argument order; an element stays in the TTL set until the sweep
     * removes it at TTL end plus grace.
     */
    private static final String IS_KNOWN = "local res = {} for i = 4, #ARGV do"
            + " res[#res + 1] = redis.call('ZSCORE', KEYS[3], ARGV[i]) and 1 or 0 end return res";
    /**
     * False reaches Java as a null reply when no read is recorded; otherwise TTL end minus now,
     * which is negative during the grace period.
     */
    private static final String REMAINING_TTL = "local r = redis.call('ZSCORE', KEYS[3], ARGV[4])"
            + " if not r then return false end return tonumber(r) - tonumber(ARGV[1])";
    /**
     * ARGV[4] is the element and ARGV[5] its TTL end; the stored end only moves later, so a
     * shorter TTL reported afterwards does not shorten it.
     */
    private static final String REPORT_READ = "local old = redis.call('ZSCORE', KEYS[3], ARGV[4])"
            + " if not old or tonumber(old) < tonumber(ARGV[5]) then redis.call('ZADD', KEYS[3], ARGV[5], ARGV[4]) end";
    /**
     * Only a read whose TTL end is still ahead triggers add, with leave time TTL end plus grace
     * and positions from ARGV[5] on; TTL end 10000, now 4000 and grace 2000 add the element until
     * 12000 and return 6000.
     */
    private static final String REPORT_WRITE = "local r = redis.call('ZSCORE', KEYS[3], ARGV[4])"
            + " if not r or tonumber(r) <= tonumber(ARGV[1]) then return false end"
            + " add(ARGV[4], tonumber(r) + tonumber(ARGV[3]), 5, #ARGV)"
            + " return tonumber(r) - tonumber(ARGV[1])";
    /**
     * Drops counters, bits, leave times and positions but keeps the TTL set.
     */
    private static final String SOFT_CLEAR = "redis.call('DEL', KEYS[1], KEYS[2], KEYS[4], KEYS[5])";
    private static final String CLEAR = "redis.call('DEL', KEYS[1], KEYS[2], KEYS[3], KEYS[4], KEYS[5])";
    /**
     * Only positions whose bit is clear get a counter, of 1; set positions keep their counts.
     */
    private static final String SET_BITS = "for i = 4, #ARGV do"
            + " if redis.call('GETBIT', KEYS[2], ARGV[i]) == 0 then inc(ARGV[i]) end end";
    /**
     * Removes the counter field and clears the bit outright, whatever the count was.
     */
    private static final String CLEAR_BITS = "for i = 4, #ARGV do"
            + " redis.call('HDEL', KEYS[1], ARGV[i]) redis.call('SETBIT', KEYS[2], ARGV[i], 0) end";
    // ARGV[4] = k, then per element: element, time it leaves, its k positions.
    private static final String SET_EXPIRATIONS = SOFT_CLEAR + " local k = tonumber(ARGV[4]) for i = 5, #ARGV, k + 2 do"
            + " if tonumber(ARGV[i + 1]) > tonumber(ARGV[1]) then add(ARGV[i], tonumber(ARGV[i + 1]), i + 2, i + 1 + k) end"
            + " end";
    // Pairs of element and TTL end.
    private static final String SET_TTLS = "redis.call('DEL', KEYS[3]) for i = 4, #ARGV, 2 do"
            + " if tonumber(ARGV[i + 1]) > tonumber(ARGV[2]) then redis.call('ZADD', KEYS[3], ARGV[i + 1], ARGV[i]) end"
            + " end";

    private final FilterBuilder config;
    private final JedisPool pool;
    /**
     * Redis keys in the order the scripts address them as KEYS[1] to KEYS[5]: counters, bitmap,
     * TTL ends, leave times, element positions.
     */
    private final List<byte[]> keys;

    protected AbstractExpiringBloomFilterRedis(FilterBuilder config) {
        // complete() fills in size and hashes on the given builder and returns it, so positions
        // computed later use the derived values.
        this.config = config.complete();
        this.pool = new JedisPool(config.redisHost(), config.redisPort());
        // With name "cache" the counters live under "cache:bloomfilter:counts"; filters with equal
        // names on the same Redis share state.
        this.keys = List.of("counts", "bits", "ttl", "expirations", "positions").stream()
                .map(key -> bytes(config.name() + ":bloomfilter:" + key)).collect(Collectors.toList());
    }

    /**
     * The element whose string form is stored in Redis.
     */
    protected abstract T decode(String key);

    private static byte[] bytes(Object value) {
        // Arguments go out as the UTF-8 bytes of their string form, which for elements matches
        // HashProvider.bytes, so decode must turn that form back into the element.
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    private Object eval(String script, List<?> args) {
        // One timestamp per call keeps now and now minus grace consistent within the script.
        long now = System.currentTimeMillis();
        List<byte[]> argv = new ArrayList<>(args.size() + 3);
        argv.add(bytes(now));
        argv.add(bytes(now - config.gracePeriod()));
        argv.add(bytes(config.gracePeriod()));
        args.forEach(arg -> argv.add(bytes(arg)));
        try (Jedis jedis = pool.getResource()) {
            // The helpers precede every script, so inc, dec and add are in scope and the sweep
            // runs first: elements whose leave time is at or before now have their stored
            // positions decremented and are dropped, then TTL ends at or before now minus grace
            // are removed. The connection returns to the pool when the try block ends.
            return jedis.eval(bytes(PREAMBLE + script), keys, argv);
        }
    }

    /**
     * The k positions of the element bytes under this configuration, boxed so they can be mixed
     * with other arguments.
     */
    private List<Object> positions(byte[] bytes) {
        return Arrays.stream(config.positions(bytes)).boxed().collect(Collectors.toList());
    }

    /**
     * Puts the element before its positions, the layout REPORT_WRITE reads as ARGV[4] and ARGV[5]
     * onward.
     */
    private List<Object> positionsWith(Object first, byte[] bytes) {
        List<Object> args = new ArrayList<>();
        args.add(first);
        args.addAll(positions(bytes));
        return args;
    }

    private static long toLong(Object reply) {
        // A nil reply, as from a script that returns nothing or false, counts as 0.
        return reply == null ? 0 : (Long) reply;
    }

    private TimeMap<T> toTimeMap(Object reply) {
        // ZRANGE WITHSCORES replies with a flat list alternating member and score, both as bytes;
        // scores are parsed as doubles and truncated to milliseconds.
        List<?> entries = (List<?>) reply;
        TimeMap<T> map = new TimeMap<>();
        for (int i = 0; i < entries.size(); i += 2) {
            String score = new String((byte[]) entries.get(i + 1), StandardCharsets.UTF_8);
            map.put(decode(new String((byte[]) entries.get(i), StandardCharsets.UTF_8)), (long) Double.parseDouble(score));
        }
        return map;
    }

    @Override
    public boolean contains(byte[] bytes) {
        return toLong(eval(CONTAINS, positions(bytes))) == 1;
    }

    @Override
    public long getEstimatedCount(T element) {
        return toLong(eval(ESTIMATE, positions(HashProvider.bytes(element))));
    }

    @Override
    public long addAndEstimateCountRaw(byte[] bytes) {
        return toLong(eval(ADD, positions(bytes)));
    }

    @Override
    public long removeAndEstimateCountRaw(byte[] bytes) {
        return toLong(eval(REMOVE, positions(bytes)));
    }

    @Override
    public boolean isKnown(T element) {
        return isKnown(List.of(element)).get(0);
    }

    @Override
    public List<Boolean> isKnown(List<T> elements) {
        List<?> reply = (List<?>) eval(IS_KNOWN, elements);
        return reply.stream().map(known -> toLong(known) == 1).collect(Collectors.toList());
    }

    @Override
    public boolean isCached(T element) {
        return getRemainingTTL(element, TimeUnit.MILLISECONDS) != null;
    }

    @Override
    public Long getRemainingTTL(T element, TimeUnit unit) {
        Long remaining = (Long) eval(REMAINING_TTL, List.of(element));
        // A read whose TTL has passed but whose grace period has not yields zero or less, treated
        // as not cached.
        return remaining == null || remaining <= 0 ? null : unit.convert(remaining, TimeUnit.MILLISECONDS);
    }

    @Override
    public void reportRead(T element, long ttl, TimeUnit unit) {
        if (ttl > 0) {
            // The TTL end is absolute epoch ms computed here: ttl 30 s at now 1000 stores 31000.
            eval(REPORT_READ, List.of(element, System.currentTimeMillis() + unit.toMillis(ttl)));
        }
    }

    @Override
    public Long reportWrite(T element, TimeUnit unit) {
        Long remaining = (Long) eval(REPORT_WRITE, positionsWith(element, HashProvider.bytes(element)));
        return remaining == null ? null : unit.convert(remaining, TimeUnit.MILLISECONDS);
    }

    @Override
    public void softClear() {
        eval(SOFT_CLEAR, List.of());
    }

    @Override
    public void clear() {
        eval(CLEAR, List.of());
    }

    /**
     * Redis bitmaps number the bits of each byte from the most significant one.
     */
    @Override
    public BitSet getBitSet() {
        byte[] bitmap = (byte[]) eval("return redis.call('GET', KEYS[2])", List.of());
        BitSet bits = new BitSet(config.size());
        for (int i = 0; bitmap != null && i < bitmap.length * 8 && i < config.size(); i++) {
            // Redis bit 9 lies in byte 1 under mask 0x80 >> 1 = 0x40. The bitmap is only as long
            // as its highest bit ever set, or absent, so the loop stops at its end and later bits
            // stay clear.
            bits.set(i, (bitmap[i / 8] & (0x80 >> (i % 8))) != 0);
        }
        return bits;
    }

    @Override
    public FilterBuilder config() {
        return config;
    }

    /**
     * An in-memory copy of the reads and filter contents; counts added outside of writes are not copied.
     */
    @Override
    public ExpiringBloomFilterMemory<T> clone() {
        ExpiringBloomFilterMemory<T> copy = new ExpiringBloomFilterMemory<>(config);
        // migrateFrom reads the TTL set and the leave times from Redis, one script each, and sets
        // both on the copy.
        copy.migrateFrom(this);
        return copy;
    }

    @Override
    public boolean union(BloomFilter<T> other) {
        if (!config.isCompatibleTo(other.config())) {
            return false;
        }
        // Bits set here and in the other filter keep their counters; newly set positions get
        // counter 1 and are never swept.
        eval(SET_BITS, other.getBitSet().stream().boxed().collect(Collectors.toList()));
        return true;
    }

    @Override
    public boolean intersect(BloomFilter<T> other) {
        if (!config.isCompatibleTo(other.config())) {
            return false;
        }
        BitSet cleared = getBitSet();
        cleared.andNot(other.getBitSet());
        // Positions set here but not in the other filter are cleared together with their counters.
        eval(CLEAR_BITS, cleared.stream().boxed().collect(Collectors.toList()));
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A counter field exists only while above 0, since dec deletes it at 0.
        return toLong(eval("return redis.call('HLEN', KEYS[1])", List.of())) == 0;
    }

    /**
     * Position to counter, for every counter above 0.
     */
    public Map<Integer, Long> getCountMap() {
        List<?> entries = (List<?>) eval("return redis.call('HGETALL', KEYS[1])", List.of());
        Map<Integer, Long> counts = new HashMap<>();
        for (int i = 0; i < entries.size(); i += 2) {
            // HGETALL also replies with flattened field and value pairs.
            counts.put(Integer.valueOf(new String((byte[]) entries.get(i), StandardCharsets.UTF_8)),
                    Long.valueOf(new String((byte[]) entries.get(i + 1), StandardCharsets.UTF_8)));
        }
        return counts;
    }

    @Override
    public TimeMap<T> getExpirationMap() {
        return toTimeMap(eval("return redis.call('ZRANGE', KEYS[4], 0, -1, 'WITHSCORES')", List.of()));
    }

    @Override
    public void setExpirationMap(TimeMap<T> map) {
        List<Object> args = new ArrayList<>();
        // k comes first so the script knows the stride: per element its form, leave time and k
        // positions, so k = 3 gives a stride of 5.
        args.add(config.hashes());
        map.forEach((element, until) -> {
            args.add(element);
            args.add(until);
            args.addAll(positions(HashProvider.bytes(element)));
        });
        // The script soft-clears first, then re-adds each element whose leave time is after now;
        // the TTL set is left as it is.
        eval(SET_EXPIRATIONS, args);
    }

    @Override
    public TimeMap<T> getTimeToLiveMap() {
        return toTimeMap(eval("return redis.call('ZRANGE', KEYS[3], 0, -1, 'WITHSCORES')", List.of()));
    }

    @Override
    public void setTimeToLiveMap(TimeMap<T> map) {
        List<Object> args = new ArrayList<>();
        map.forEach((element, until) -> {
            args.add(element);
            args.add(until);
        });
        // Replaces the TTL set, keeping only entries whose TTL end plus grace is still ahead.
        eval(SET_TTLS, args);
    }
}
