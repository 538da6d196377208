/*
 * Pairs a raw value with its schema and schema parameters. The constructors either default the
 * parameters to an empty array or take all three from an update operation and its field.
 */
package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.DBType;

import java.time.LocalDateTime;

public class TypedValue {

    private final Object value;

    private final DBSchema type;

    private final DBSchema[] typeParameters;

    public TypedValue(Object value, DBSchema type, DBSchema[] typeParameters) {
        this.value = value;
        this.type = type;
        this.typeParameters = typeParameters;
    }

    public TypedValue(Object value, DBSchema type) {
        this(value, type, new DBSchema[0]);
    }

    public TypedValue(UpdateOperation op) {
        // The value comes from the operation, while the type and parameters come from its
        // DBClassField.
        this(op.getValue(), op.getField().getType(), op.getField().getTypeParameters());
    }

    public static TypedValue fromDateTime(LocalDateTime dateTime){
        return new TypedValue(dateTime, DBType.DATETIME);
    }

    public Object getValue() {
        return value;
    }

    public DBSchema getType() {
        return type;
    }

    public DBSchema[] getTypeParameters() {
        return typeParameters;
    }
}
