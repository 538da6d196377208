/*
 * Returns a SET operation that writes the text "Buy milk" to the title field, which is described
 * as a STRING class field.
 */
package info.quavilor.common.sample;

import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UpdateOperator;
import info.quavilor.predefined.QuavilorClassField;
import info.quavilor.pluggable.types.data.DBType;
import info.quavilor.rest.util.Module;

public class UpdateOperationSample {

    public static UpdateOperation createSampleObject(Module module) {
        return new UpdateOperation(UpdateOperator.SET, "title", new QuavilorClassField("title", 1, DBType.STRING), "Buy milk");
    }
}
