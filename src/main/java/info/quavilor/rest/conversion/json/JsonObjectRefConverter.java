/*
 * Writes an object reference as its path string and reads it back with ObjectRef.parse; reading
 * requires a JSON primitive, so getAsJsonPrimitive throws IllegalStateException for an object or
 * an array.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

/**
 * Object references as their paths, e.g. "/db/User/1".
 */
@Accept("application/json")
public class JsonObjectRefConverter extends Converter<ObjectRef, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, ObjectRef source, Class<?>[] genericParams) {
        return new JsonPrimitive(source.getAsPath());
    }

    @Override
    public ObjectRef toObject(Context context, JsonElement source, Class<?>[] genericParams) {
        return ObjectRef.parse(source.getAsJsonPrimitive().getAsString());
    }
}
