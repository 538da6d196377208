/*
 * Uses the same path form as the ObjectRef converter but parses into Ref; any JSON value that is
 * not a primitive makes getAsJsonPrimitive throw IllegalStateException.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

/**
 * References as their paths, e.g. "/db/User/1".
 */
@Accept("application/json")
public class JsonRefConverter extends Converter<Ref, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, Ref source, Class<?>[] genericParams) {
        return new JsonPrimitive(source.getAsPath());
    }

    @Override
    public Ref toObject(Context context, JsonElement source, Class<?>[] genericParams) {
        return Ref.parse(source.getAsJsonPrimitive().getAsString());
    }
}
