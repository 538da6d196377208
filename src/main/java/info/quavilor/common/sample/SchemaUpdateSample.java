package info.quavilor.common.sample;

import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.rest.util.Module;

public class SchemaUpdateSample {

    public static SchemaUpdate createSampleObject(Module module) {
        return new SchemaUpdate.RenameField(BucketSample.createSampleObject(module), "title", "name");
    }
}
