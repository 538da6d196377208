package info.quavilor.common.sample;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.util.Module;

public class RefSample {

    public static Ref createSampleObject(Module module) {
        return ObjectRef.of(BucketSample.createSampleObject(module), ObjectIdSample.createSampleObject(module));
    }
}
