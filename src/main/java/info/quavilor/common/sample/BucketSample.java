package info.quavilor.common.sample;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.util.Module;

public class BucketSample {

    public static Bucket createSampleObject(Module module) {
        return new Bucket("Todo", Bucket.BucketType.db);
    }
}
