/*
 * Combines the SET operation of UpdateOperationSample with an increment of views by 1 into a
 * single update.
 */
package info.quavilor.common.sample;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UpdateOperator;
import info.quavilor.predefined.QuavilorClassField;
import info.quavilor.pluggable.types.data.DBType;
import info.quavilor.rest.util.Module;

public class UpdateSample {

    public static Update createSampleObject(Module module) throws MultipleUpdateOperationsForbidden {
        // The views field takes its database type from the native type registered for the INTEGER
        // bucket.
        UpdateOperation increment = new UpdateOperation(UpdateOperator.INCREMENT, "views",
                new QuavilorClassField("views", 2, DBType.NATIVE_TYPES.get(Bucket.INTEGER)), 1);
        // The two operations touch different paths, title and views; the constructor declares
        // MultipleUpdateOperationsForbidden for overlapping ones.
        return new Update(UpdateOperationSample.createSampleObject(module), increment);
    }
}
