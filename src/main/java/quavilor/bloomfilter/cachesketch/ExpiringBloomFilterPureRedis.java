package quavilor.bloomfilter.cachesketch;

import quavilor.bloomfilter.FilterBuilder;

/**
 * Redis-held expiring filter of strings; connects to the builder's Redis host and port.
 */
public class ExpiringBloomFilterPureRedis extends AbstractExpiringBloomFilterRedis<String> {

    public ExpiringBloomFilterPureRedis(FilterBuilder config) {
        super(config);
    }

    @Override
    protected String decode(String key) {
        return key;
    }
}
