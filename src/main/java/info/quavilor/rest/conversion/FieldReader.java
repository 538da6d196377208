package info.quavilor.rest.conversion;

import com.google.gson.JsonElement;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.GeoPoint;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.conversion.format.JsonDocument;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

/**
 * Reads one field value as a Type. The schema type decides what the value's class alone cannot:
 * an embedded object becomes a hash of its fields, while any other object is a reference and is
 * read as its path; a number of a Double field is always a double. Elements of lists and sets are
 * read with the first type parameter, map values with the second; map keys become strings. Values
 * without a visit method of their own, like dates, are read as their ISO strings.
 */
public class FieldReader implements Type {

    private final Object value;
    private final DBSchema type;
    private final DBSchema[] typeParameters;

    /**
     * @param type the schema type; null reads the value by its class alone
     */
    public FieldReader(Object value, DBSchema type, DBSchema[] typeParameters) {
        this.value = value;
        this.type = type;
        this.typeParameters = typeParameters;
    }

    @Override
    public void accept(TypeVisitor visitor) {
        if (visitor == null) {
            return;
        }

        if (value == null) {
            visitor.visitNull();
        } else if (value instanceof OObject && type != null && type.isClass() && type.asClass().isEmbedded()) {
            visitor.visitHash(hash -> ObjectReader.visitEntries((OObject) value, hash));
        } else if (value instanceof Ref) {
            visitor.visitString(((Ref) value).getAsPath());
        } else if (value instanceof JsonElement) {
            new JsonDocument((JsonElement) value).accept(visitor);
        } else if (value instanceof Collection) {
            visitor.visitSequence(sequence -> {
                for (Object element : (Collection<?>) value) {
                    new FieldReader(element, typeParameter(0), null).accept(sequence);
                }
            });
        } else if (value instanceof Map) {
            visitor.visitHash(hash -> {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object key = entry.getKey();
                    hash.visitEntry(key instanceof Ref ? ((Ref) key).getAsPath() : String.valueOf(key),
                            new FieldReader(entry.getValue(), typeParameter(1), null));
                }
            });
        } else if (value instanceof Boolean) {
            visitor.visitBoolean((Boolean) value);
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (value instanceof Double || value instanceof Float || (type != null && Bucket.DOUBLE.equals(type.getBucket()))) {
                visitor.visitDouble(number.doubleValue());
            } else {
                visitor.visitLong(number.longValue());
            }
        } else if (value instanceof LocalDateTime) {
            visitor.visitDateTime((LocalDateTime) value);
        } else if (value instanceof GeoPoint) {
            visitor.visitGeoPoint((GeoPoint) value);
        } else {
            visitor.visitString(value.toString());
        }
    }

    private DBSchema typeParameter(int index) {
        return typeParameters != null && typeParameters.length > index ? typeParameters[index] : null;
    }
}
