package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;

import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;

import java.util.Iterator;

/**
 * A single update operation, in the form of a partial update with exactly one operation, e.g.
 * {"$inc": {"count": 1}}.
 */
@Accept("application/json")
public class JsonUpdateOperationConverter extends Converter<UpdateOperation, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, UpdateOperation source, Class<?>[] genericParams) throws RestException {
        return toFormat(context, Update.class, new Update(source));
    }

    @Override
    public UpdateOperation toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        Iterator<UpdateOperation> operations = ((Update) toObject(context, Update.class, source)).iterator();
        UpdateOperation operation = operations.hasNext() ? operations.next() : null;
        if (operation == null || operations.hasNext()) {
            throw new BadRequest("Exactly one update operation is expected.");
        }
        return operation;
    }
}
