package quavilor.bloomfilter;

import quavilor.bloomfilter.cachesketch.ExpiringBloomFilterMemory;

/**
 * Configuration of a filter. Either give the expected number of elements n and the false positive probability p,
 * from which {@link #complete()} derives the size m and the number of hashes k, or set m and k directly.
 */
public class FilterBuilder {
    private static final double LN2 = Math.log(2);

    private int expectedElements;
    private double falsePositiveProbability;
    private int size;
    private int hashes;
    private int countingBits = 16;
    private HashProvider.HashMethod hashMethod = HashProvider.HashMethod.Murmur3KirschMitzenmacher;
    /** Milliseconds an element stays in an expiring filter after the TTL of its last cached copy has passed. */
    private long gracePeriod;
    private String name = "bloomfilter";
    private String redisHost = "localhost";
    private int redisPort = 6379;

    public FilterBuilder() {
    }

    public FilterBuilder(int expectedElements, double falsePositiveProbability) {
        this.expectedElements = expectedElements;
        this.falsePositiveProbability = falsePositiveProbability;
    }

    public FilterBuilder size(int size) {
        this.size = size;
        return this;
    }

    public FilterBuilder hashes(int hashes) {
        this.hashes = hashes;
        return this;
    }

    public FilterBuilder hashFunction(HashProvider.HashMethod hashMethod) {
        this.hashMethod = hashMethod;
        return this;
    }

    public FilterBuilder countingBits(int countingBits) {
        this.countingBits = countingBits;
        return this;
    }

    public FilterBuilder gracePeriod(long gracePeriodMillis) {
        this.gracePeriod = gracePeriodMillis;
        return this;
    }

    public FilterBuilder name(String name) {
        this.name = name;
        return this;
    }

    public FilterBuilder redisHost(String host) {
        if (host != null) {
            this.redisHost = host;
        }
        return this;
    }

    /**
     * A port below 1 (as URI.getPort() gives for a URI without port) keeps the default 6379.
     */
    public FilterBuilder redisPort(int port) {
        if (port > 0) {
            this.redisPort = port;
        }
        return this;
    }

    /**
     * Derives what was not set: m = ceil(-n ln p / (ln 2)^2) and k = max(1, round(m / n * ln 2)).
     * For n = 10000 and p = 0.05 this gives m = 62353 and k = 4.
     */
    public FilterBuilder complete() {
        if (size <= 0) {
            size = (int) Math.ceil(-expectedElements * Math.log(falsePositiveProbability) / (LN2 * LN2));
        }
        if (hashes <= 0) {
            hashes = expectedElements > 0 ? Math.max(1, (int) Math.round((double) size / expectedElements * LN2)) : 1;
        }
        if (size <= 0) {
            throw new IllegalArgumentException("Filter size must be positive; set size or n and p.");
        }
        return this;
    }

    /**
     * An in-memory counting filter (the expiring one, used without reads and writes it only counts).
     */
    public <T> CountingBloomFilter<T> buildCountingBloomFilter() {
        return new ExpiringBloomFilterMemory<>(complete());
    }

    public int size() {
        return complete().size;
    }

    public int hashes() {
        return complete().hashes;
    }

    public int countingBits() {
        return countingBits;
    }

    public HashProvider.HashMethod hashMethod() {
        return hashMethod;
    }

    public long gracePeriod() {
        return gracePeriod;
    }

    public String name() {
        return name;
    }

    public String redisHost() {
        return redisHost;
    }

    public int redisPort() {
        return redisPort;
    }

    /**
     * Positions of an element's bytes in a filter of this configuration.
     */
    public int[] positions(byte[] bytes) {
        return hashMethod.hash(bytes, size(), hashes());
    }

    /**
     * Whether a filter of the other configuration sets the same positions for every element.
     */
    public boolean isCompatibleTo(FilterBuilder other) {
        return size() == other.size() && hashes() == other.hashes() && hashMethod == other.hashMethod;
    }
}
