/*
 * Holds the raw text of a query string literal, compares it by that text alone, renders it back in
 * quotes through Util.format and hands itself to the visitor's visit overload.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;
import info.quavilor.server.query.parser.Util;

import java.util.Objects;

/**
 * A string literal of a query. The value is the text between the quotes as written, so escape
 * sequences are kept unresolved.
 */
public class OQueryString implements OQueryVal {

    private final String value;

    public OQueryString(String value) {
        // Null is rejected here, so equals and hashCode can use value without checks.
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        return value.equals(((OQueryString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Nothing is escaped again here, so a value a\"b prints as "a\"b".
        return Util.format(value);
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public Type type() {
        return Type.STRING;
    }

    @Override
    public OQueryString asString() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }
}
