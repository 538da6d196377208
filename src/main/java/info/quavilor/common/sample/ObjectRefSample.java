package info.quavilor.common.sample;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.util.Module;

public class ObjectRefSample {

    public static ObjectRef createSampleObject(Module module) {
        return ObjectRef.of(BucketSample.createSampleObject(module), ObjectIdSample.createSampleObject(module), new Version(3));
    }
}
