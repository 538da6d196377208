package info.quavilor.common.typesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import quavilor.bloomfilter.BloomFilter;
import quavilor.bloomfilter.json.BloomFilterConverter;

import java.util.List;
import java.util.Map;

/**
 * The Bloom filter as sent to clients, together with the running instant revalidations (start
 * time in epoch milliseconds and filter), whose assets clients must not take from their caches.
 */
public class RevalidationBloomFilterWrapper {

    private final List<Map.Entry<Long, AssetFilter>> revalidations;
    private final BloomFilter<?> bloomFilter;

    public RevalidationBloomFilterWrapper(List<Map.Entry<Long, AssetFilter>> revalidations, BloomFilter<?> bloomFilter) {
        this.revalidations = revalidations;
        this.bloomFilter = bloomFilter;
    }

    /**
     * The Bloom filter's JSON with an added "revalidations" array of {"startedAt": ms, "filter": {..}}.
     */
    public JsonObject toJson() {
        JsonObject json = BloomFilterConverter.toJson(bloomFilter).getAsJsonObject();
        JsonArray jobs = new JsonArray();
        for (Map.Entry<Long, AssetFilter> revalidation : revalidations) {
            JsonObject job = new JsonObject();
            job.addProperty("startedAt", revalidation.getKey());
            job.add("filter", revalidation.getValue().toJson());
            jobs.add(job);
        }
        json.add("revalidations", jobs);
        return json;
    }
}
