/*
 * Adapts a Gson tree to the conversion visitors. As a Document it walks a JSON object, sending
 * each non-metadata member to visitEntry wrapped in a new JsonDocument, then makes one
 * visitMetadata call built from "id", "version" and "acl". As a Type it dispatches the wrapped
 * element to the matching TypeVisitor method, recursing into objects and arrays by wrapping each
 * child in turn. ObjectBuilder and JsonVisitor are the visitors it feeds in this code.
 */
package info.quavilor.rest.conversion.format;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.Document;
import info.quavilor.rest.conversion.DocumentVisitor;
import info.quavilor.rest.conversion.ObjectReader;
import info.quavilor.rest.conversion.Type;
import info.quavilor.rest.conversion.TypeVisitor;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A JSON value as a Document or a Type. As a document it must be an object; its "id" (the object
 * path), "version" and "acl" members are the metadata. As a type, numbers without a fractional
 * part are longs and all others doubles.
 */
public class JsonDocument implements Document, Type {

    private final JsonElement json;

    public JsonDocument(JsonElement json) {
        this.json = json;
    }

    @Override
    public void accept(DocumentVisitor visitor) {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, e.g.
        // an array or a string body.
        JsonObject object = json.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (!ObjectReader.METADATA_FIELDS.contains(entry.getKey())) {
                visitor.visitEntry(entry.getKey(), new JsonDocument(entry.getValue()));
            }
        }

        // Metadata is reported only after every entry, so a visitor sees all entries first; a
        // missing member and a JSON null both give null for that part.
        JsonElement id = object.get("id");
        JsonElement version = object.get("version");
        JsonElement acl = object.get("acl");
        visitor.visitMetadata(isNull(id) ? null : ObjectRef.parse(id.getAsString()),
                isNull(version) ? null : new Version(version.getAsString()),
                isNull(acl) ? null : ObjectAcl.fromJson(acl));
    }

    @Override
    public void accept(TypeVisitor visitor) {
        if (visitor == null) {
            return;
        }

        // Covers both a Java null (e.g. an absent member) and JsonNull, so either becomes
        // visitNull.
        if (isNull(json)) {
            visitor.visitNull();
        } else if (json.isJsonObject()) {
            // The lambda is the Hash; children are wrapped only when the visitor calls back into
            // it.
            visitor.visitHash(hash -> {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    hash.visitEntry(entry.getKey(), new JsonDocument(entry.getValue()));
                }
            });
        } else if (json.isJsonArray()) {
            visitor.visitSequence(sequence -> {
                for (JsonElement element : json.getAsJsonArray()) {
                    // Each element gets its own JsonDocument but the same sequence visitor, so
                    // elements arrive in array order.
                    new JsonDocument(element).accept(sequence);
                }
            });
        } else {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                visitor.visitBoolean(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                // longValueExact throws for a non-zero fraction or a value outside long range: 3
                // and 3.0 give visitLong(3), while 3.5 and 1e20 fall to visitDouble.
                BigDecimal number = primitive.getAsBigDecimal();
                long value;
                try {
                    value = number.longValueExact();
                } catch (ArithmeticException e) {
                    visitor.visitDouble(number.doubleValue());
                    return;
                }
                visitor.visitLong(value);
            } else {
                // Any other primitive is a JSON string.
                visitor.visitString(primitive.getAsString());
            }
        }
    }

    private static boolean isNull(JsonElement json) {
        return json == null || json.isJsonNull();
    }
}
