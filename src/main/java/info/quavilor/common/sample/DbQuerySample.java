package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.DbQuery;
import info.quavilor.rest.util.Module;

import java.util.Map;

public class DbQuerySample {

    /**
     * The open items with at least a given number of tags.
     */
    public static DbQuery createSampleObject(Module module) {
        return new DbQuery(BucketSample.createSampleObject(module),
                "{\"done\": false, \"tagCount\": {\"$gte\": {\"$param\": \"minTags\"}}}", Map.of("minTags", Bucket.INTEGER));
    }
}
