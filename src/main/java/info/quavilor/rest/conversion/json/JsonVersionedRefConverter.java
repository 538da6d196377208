/*
 * Converts versioned references to and from JSON, writing an id path plus an optional version. On
 * reading, it accepts either that object or a bare path string.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.format.JsonVisitor;
import info.quavilor.rest.error.RestException;

/**
 * Versioned references as {"id": "/db/Bucket/key", "version": 3}; objects are written whole.
 * Reads also a bare path, which has no version.
 */
@Accept("application/json")
public class JsonVersionedRefConverter extends Converter<VersionedRef, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, VersionedRef source, Class<?>[] genericParams) throws RestException {
        // An OObject is itself a VersionedRef, so it goes to the object converter and is written
        // with all its fields rather than as a ref.
        if (source instanceof OObject) {
            return toFormat(context, OObject.class, source);
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", source.getAsPath());
        // When JsonVisitor yields null for the version, the "version" key is left out entirely.
        JsonElement version = JsonVisitor.toJson(source.getVersion());
        if (version != null) {
            json.add("version", version);
        }
        return json;
    }

    @Override
    public VersionedRef toObject(Context context, JsonElement source, Class<?>[] genericParams) {
        // A primitive such as "/db/Bucket/key" is parsed as a path and carries no version.
        if (source.isJsonPrimitive()) {
            return ObjectRef.parse(source.getAsString());
        }
        JsonObject json = source.getAsJsonObject();
        ObjectRef ref = ObjectRef.parse(json.get("id").getAsString());
        JsonElement version = json.get("version");
        // The version is read with getAsString, so both 3 and "3" become Version("3").
        return version == null || version.isJsonNull() ? ref
                : ObjectRef.of(ref.getBucket(), ref.getId(), new Version(version.getAsString()));
    }
}
