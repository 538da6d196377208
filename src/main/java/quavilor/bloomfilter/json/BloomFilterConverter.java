package quavilor.bloomfilter.json;

import java.util.Arrays;
import java.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.FilterBuilder;

/**
 * The one wire form of a filter, from which clients test membership: {@code {"m": size, "k": hashes,
 * "hashMethod": name of the HashProvider.HashMethod, "bits": base64 of ceil(m / 8) bytes}}, where filter position i
 * is bit (i % 8) (least significant first) of byte i / 8.
 */
public class BloomFilterConverter {

    private BloomFilterConverter() {
    }

    public static JsonElement toJson(BloomFilter<?> filter) {
        FilterBuilder config = filter.config();
        byte[] bytes = Arrays.copyOf(filter.getBitSet().toByteArray(), (config.size() + 7) / 8);
        JsonObject json = new JsonObject();
        json.addProperty("m", config.size());
        json.addProperty("k", config.hashes());
        json.addProperty("hashMethod", config.hashMethod().name());
        json.addProperty("bits", Base64.getEncoder().encodeToString(bytes));
        return json;
    }
}
