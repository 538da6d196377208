/*
 * Converts a single update operation by wrapping it as a whole Update and delegating to the Update
 * converter. Writing builds an Update holding only this operation, converts it, and picks the
 * value under its operator key and path. Reading needs a "field" argument and rewrites the
 * operator-to-value object into the operator-to-path form. The Update converter then also needs
 * "bucket" in the same context, which is passed through unchanged.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;

import java.util.Iterator;
import java.util.Map;

/**
 * A single update operation on the field that the context argument "field" names, as the operator
 * with its value, e.g. {"$inc": 1}.
 */
@Accept("application/json")
public class JsonUpdateOperationConverter extends Converter<UpdateOperation, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, UpdateOperation source, Class<?>[] genericParams) throws RestException {
        String key = source.getOperator().getKey();
        JsonObject update = toFormat(context, Update.class, new Update(source)).getAsJsonObject();
        JsonObject json = new JsonObject();
        // For an $inc of 1 on "count", the full form {"$inc": {"count": 1}} is reduced to {"$inc":
        // 1}.
        json.add(key, update.getAsJsonObject(key).get(source.getPath()));
        return json;
    }

    @Override
    public UpdateOperation toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        String field = context.getArgument("field", null);
        if (field == null) {
            throw new BadRequest("The field of the update is unknown.");
        }
        // With field "count", {"$inc": 1} becomes {"$inc": {"count": 1}}, one entry per operator
        // key.
        JsonObject update = new JsonObject();
        for (Map.Entry<String, JsonElement> operation : source.getAsJsonObject().entrySet()) {
            JsonObject value = new JsonObject();
            value.add(field, operation.getValue());
            update.add(operation.getKey(), value);
        }
        // Operations on the one field share their path, so a second one is refused while converting.
        Iterator<UpdateOperation> operations = ((Update) toObject(context, Update.class, update)).iterator();
        // An empty object such as {} yields no operations and is refused here.
        if (!operations.hasNext()) {
            throw new BadRequest("Exactly one update operation is expected.");
        }
        return operations.next();
    }
}
