package info.quavilor.rest.conversion.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.error.UnsupportedUpdateOperation;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.Update;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UpdateOperator;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.conversion.FieldReader;
import info.quavilor.rest.conversion.ObjectBuilder;
import info.quavilor.rest.conversion.format.JsonDocument;
import info.quavilor.rest.conversion.format.JsonVisitor;
import info.quavilor.rest.error.BadRequest;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.rest.util.Module;

import java.util.Arrays;
import java.util.Map;

/**
 * Partial updates as {"$set": {"name": "x", "address.city": "y"}, "$inc": {"count": 1}}: the
 * operator keys of UpdateOperator, each with the paths it changes. A path names a field of the
 * class in the context argument "bucket" by its first segment. Values are read as that field's
 * type, as its element or key type where the operator takes one (map $remove, list $replace), and
 * as plain JSON values where the operator takes no field value ($and/$or/$xor masks, the flags of
 * $pop, $shift and $currentDate, the new name of $rename) or the path goes into the field.
 */
@Accept("application/json")
public class JsonUpdateConverter extends Converter<Update, JsonElement> {

    private final Module module;

    @Inject
    public JsonUpdateConverter(Module module) {
        this.module = module;
    }

    @Override
    public JsonElement toFormat(Context context, Update source, Class<?>[] genericParams) {
        JsonObject json = new JsonObject();
        for (UpdateOperation operation : source) {
            String key = operation.getOperator().getKey();
            if (!json.has(key)) {
                json.add(key, new JsonObject());
            }
            json.getAsJsonObject(key).add(operation.getPath(), toJson(operation));
        }
        return json;
    }

    @Override
    public Update toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        Bucket bucket = context.getArgument("bucket", null);
        if (bucket == null) {
            throw new BadRequest("The class of the update is unknown.");
        }
        DBClass cls = module.moduleInstance(Schema.class).getClass(bucket);

        Update update = new Update();
        for (Map.Entry<String, JsonElement> operations : source.getAsJsonObject().entrySet()) {
            UpdateOperator operator = UpdateOperator.fromKey(operations.getKey());
            if (operator == null) {
                throw new UnsupportedUpdateOperation(operations.getKey());
            }
            for (Map.Entry<String, JsonElement> operation : operations.getValue().getAsJsonObject().entrySet()) {
                String path = operation.getKey();
                DBClassField field = cls.getField(path.split("\\.", 2)[0]);
                if (field == null) {
                    throw new BadRequest("The class " + bucket.getName() + " has no field " + path + ".");
                }
                DBSchema[] type = valueType(operator, path, field);
                Object value = ObjectBuilder.read(new JsonDocument(operation.getValue()), type[0], Arrays.copyOfRange(type, 1, type.length));
                if (!update.addOperation(new UpdateOperation(operator, path, field, value))) {
                    throw new MultipleUpdateOperationsForbidden(path);
                }
            }
        }
        return update;
    }

    private static JsonElement toJson(UpdateOperation operation) {
        DBSchema[] type = valueType(operation.getOperator(), operation.getPath(), operation.getField());
        JsonVisitor visitor = new JsonVisitor();
        new FieldReader(operation.getValue(), type[0], Arrays.copyOfRange(type, 1, type.length)).accept(visitor);
        return visitor.getResult();
    }

    /**
     * The schema type and type parameters of the operator's value; a null type for a plain value.
     */
    private static DBSchema[] valueType(UpdateOperator operator, String path, DBClassField field) {
        if (path.indexOf('.') >= 0) {
            return new DBSchema[1];
        }
        switch (operator) {
            case BITWISE_AND:
            case BITWISE_OR:
            case BITWISE_XOR:
            case POP:
            case SHIFT:
            case CURRENT_DATE:
            case RENAME:
                return new DBSchema[1];
            case REPLACE:
                return new DBSchema[] {field.getValueTypeParameter()};
            case REMOVE:
                if (field.getType().getBucket().equals(Bucket.MAP)) {
                    return new DBSchema[] {field.getTypeParameters()[0]};
                }
                // fall through: the elements to remove from a list or set
            default:
                DBSchema[] type = new DBSchema[field.getTypeParameters().length + 1];
                type[0] = field.getType();
                System.arraycopy(field.getTypeParameters(), 0, type, 1, field.getTypeParameters().length);
                return type;
        }
    }
}
