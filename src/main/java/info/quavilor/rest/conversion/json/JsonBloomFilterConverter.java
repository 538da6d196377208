/*
 * Registers a JSON converter for bloom filters that only writes: toFormat delegates to
 * BloomFilterConverter.toJson, while toObject always throws UnsupportedOperationException, so any
 * input declared as a bloom filter fails.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.json.BloomFilterConverter;

/**
 * Bloom filters in the wire form of BloomFilterConverter. They are only sent, never read.
 */
@Accept("application/json")
public class JsonBloomFilterConverter extends Converter<BloomFilter<?>, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, BloomFilter<?> source, Class<?>[] genericParams) {
        return BloomFilterConverter.toJson(source);
    }

    @Override
    public BloomFilter<?> toObject(Context context, JsonElement source, Class<?>[] genericParams) {
        throw new UnsupportedOperationException("Bloom filters can't be read.");
    }
}
