/*
 * The null literal as a single enum constant. It prints as "null" and reports kind NULL, and every
 * null in a query shares this instance.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

public enum OQueryNull implements OQueryVal{
    NULL;

    @Override
    public String toString() {
        return "null";
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public Type type() {
        return Type.NULL;
    }

    @Override
    public OQueryNull asNull() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }
}
