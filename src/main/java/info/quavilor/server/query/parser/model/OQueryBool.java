/*
 * A boolean literal modelled as two enum constants. Each boolean value maps to one shared
 * instance, and toString prints "true" or "false".
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

public enum  OQueryBool implements OQueryVal{
    TRUE(true), FALSE(false);

    private boolean value;

    OQueryBool(boolean value) {
        this.value = value;
    }


    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean isBool() {
        return true;
    }

    @Override
    public Type type() {
        return Type.BOOL;
    }

    @Override
    public OQueryBool asBool() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }

    /**
     * Returns the constant for a primitive, e.g. of(false) returns FALSE, so callers never need
     * new instances.
     */
    public static OQueryBool of(boolean value) {
        return value ? TRUE : FALSE;
    }
}
