/*
 * Converts database objects to JSON and back. Writing runs an ObjectReader into a JsonVisitor,
 * which gives the metadata plus every field with a value, then removes hidden fields unless the
 * context allows them. Reading picks the class from the bucket argument or the bucket of the id,
 * copies only the permitted members into a new JsonObject, and feeds it as a JsonDocument to an
 * ObjectBuilder, which builds the object. The module supplies the schema at read time.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.ObjectBuilder;
import info.quavilor.rest.conversion.ObjectReader;
import info.quavilor.rest.conversion.format.JsonDocument;
import info.quavilor.rest.conversion.format.JsonVisitor;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;

import java.util.Map;

/**
 * Objects as {"id": "/db/Bucket/key", "version": 3, "acl": {..}, "field": value, ..}, each field
 * in the form of its schema type. Hidden fields are written and read only with the context
 * argument "hidden_fields"; with "remove_readonly", read-only fields are not read. The class of
 * an object read is the context argument "bucket", else the bucket of its id. An object without
 * an id gets a new one.
 */
@Accept("application/json")
public class JsonOObjectConverter extends Converter<OObject, JsonElement> {

    /**
     * Looked up for the Schema on each read, so the class always comes from the module's schema.
     */
    private final Module module;

    @Inject
    public JsonOObjectConverter(Module module) {
        this.module = module;
    }

    @Override
    public JsonElement toFormat(Context context, OObject source, Class<?>[] genericParams) {
        JsonVisitor visitor = new JsonVisitor();
        new ObjectReader(source).accept(visitor);
        JsonObject json = visitor.getResult().getAsJsonObject();
        // Hidden fields are removed only after the visitor has written them; with hidden_fields
        // true the JSON is returned as written.
        if (!context.getArgument("hidden_fields", false)) {
            for (DBClassField field : source.getClassSchema().getAllFields()) {
                if (field.isHidden()) {
                    json.remove(field.getName());
                }
            }
        }
        return json;
    }

    @Override
    public OObject toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        JsonObject json = source.getAsJsonObject();
        // A bucket argument overrides the id, so the class comes from the context even when the id
        // names another bucket.
        Bucket bucket = context.getArgument("bucket", null);
        if (bucket == null) {
            JsonElement id = json.get("id");
            if (id == null || id.isJsonNull()) {
                throw new BadRequest("The object has neither a bucket nor an id.");
            }
            bucket = ObjectRef.parse(id.getAsString()).getBucket();
        }
        DBClass cls = module.moduleInstance(Schema.class).getClass(bucket);

        boolean hiddenFields = context.getArgument("hidden_fields", false);
        boolean removeReadonly = context.getArgument("remove_readonly", false);
        JsonObject input = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Metadata names get no field, so id, version and acl always pass the filter; a member
            // for which getField returns null passes unfiltered as well.
            DBClassField field = ObjectReader.METADATA_FIELDS.contains(entry.getKey()) ? null : cls.getField(entry.getKey());
            // Example: a hidden read-only field with hidden_fields and remove_readonly both true
            // gives (true) && !(true && true), which is false, so it is dropped; with
            // remove_readonly false it is kept.
            if (field == null || (hiddenFields || !field.isHidden()) && !(removeReadonly && field.isReadOnly())) {
                input.add(entry.getKey(), entry.getValue());
            }
        }

        ObjectBuilder builder = new ObjectBuilder(cls);
        // Filtering into a new object leaves the caller's JSON untouched.
        new JsonDocument(input).accept(builder);
        return builder.build();
    }
}
