/*
 * Converts maps to JSON objects and back. Keys become member names, Ref keys by their path and all
 * others through String.valueOf, and values go through the inherited converter for the value type.
 * Reading converts each member name with the converter service into the key type, String when no
 * parameters are given, and keeps member order in a LinkedHashMap.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.RestException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps as JSON objects. Keys are written as strings (references as their paths) and read as the
 * first type parameter; values are converted as the second (or, if missing, as their own class).
 */
@Accept("application/json")
public class JsonMapConverter extends Converter<Map<?, ?>, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, Map<?, ?> source, Class<?>[] genericParams) throws RestException {
        Class<?> valueType = genericParams.length > 1 ? genericParams[1] : Object.class;
        JsonObject json = new JsonObject();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            Object key = entry.getKey();
            // Keys with the same string form collide because JsonObject.add replaces an existing
            // member, so the later entry wins; a null key is written as "null".
            json.add(key instanceof Ref ? ((Ref) key).getAsPath() : String.valueOf(key), toFormat(context, valueType, entry.getValue()));
        }
        return json;
    }

    @Override
    public Map<?, ?> toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        Class<?> keyType = genericParams.length > 0 ? genericParams[0] : String.class;
        Class<?> valueType = genericParams.length > 1 ? genericParams[1] : Object.class;
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
            // Keys are plain strings, not JSON elements, so they go through the converter
            // service's string conversion instead of the inherited JSON toObject.
            map.put(getConverterService().toObject(context, keyType, entry.getKey()), toObject(context, valueType, entry.getValue()));
        }
        return map;
    }
}
