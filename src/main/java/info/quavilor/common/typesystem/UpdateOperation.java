/*
 * Describes one partial-update step: an operator applied at a path to a field, with a value. The
 * constructor throws UnsupportedOperationException for read-only or hidden fields and for
 * operators whose supported buckets exclude the field's type bucket. Equality and hashing use
 * path, operator and value, and Update's HashSet relies on them.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UpdateOperationSample;
import info.quavilor.pluggable.types.data.DBClassField;

import java.util.Objects;

@Sample(UpdateOperationSample.class)
public class UpdateOperation {

    private final String path;
    private final DBClassField field;
    private final UpdateOperator operator;
    private final Object value;

    public UpdateOperation(UpdateOperator operator, String path, DBClassField field, Object value) {
        this.operator = operator;
        this.path = path;
        this.field = field;
        this.value = value;

        if (field.isReadOnly() || field.isHidden()) {
            throw new UnsupportedOperationException("Partial update operations on path " + path + " are not allowed");
        }

        // For example INCREMENT lists only INTEGER, so a field whose type bucket is DOUBLE is
        // refused, while SET and RENAME accept any bucket.
        if (!operator.supports(field.getType().getBucket())) {
            throw new UnsupportedOperationException("The path " + path + " doesn't support the operation " + operator.name());
        }
    }

    public String getPath() {
        return path;
    }

    public UpdateOperator getOperator() {
        return operator;
    }

    public DBClassField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpdateOperation operation = (UpdateOperation) o;
        // The field is left out, so two operations that differ only in field are equal.
        return Objects.equals(path, operation.path) &&
                operator == operation.operator &&
                Objects.equals(value, operation.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, operator, value);
    }

}
