/*
 * Wraps a compiled regular expression as a query value that visitors see as a single leaf.
 * Patterns built with the CASE_INSENSITIVE flag are refused when constructed.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;
import info.quavilor.server.query.parser.Util;

import java.util.Objects;
import java.util.regex.Pattern;

public class OQueryRegex implements OQueryVal {

    public static final String REGEX_OP = "$regex";

    private Pattern value;

    /**
     * Any pattern whose flag set includes CASE_INSENSITIVE is rejected.
     */
    public OQueryRegex(Pattern value) {
        // Flags are read before the null check, so a null pattern also fails here with
        // NullPointerException.
        if ((value.flags() & Pattern.CASE_INSENSITIVE) != 0)
            throw new IllegalArgumentException("Case insensitive regex not allowed");
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Compiles with no flags. An invalid pattern throws PatternSyntaxException.
     */
    public OQueryRegex(String value) {
        Objects.requireNonNull(value);
        // No flags are passed, so the CASE_INSENSITIVE check above cannot apply here.
        this.value = Pattern.compile(value);
    }

    @Override
    public String toString() {
       // Pattern.toString returns only the source expression, so any flags are left out of the
       // output.
       return  Util.format(value.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OQueryRegex that = (OQueryRegex) o;

        // Relies on Pattern equality, which Pattern does not override, so two separately compiled
        // equal patterns differ.
        return Objects.equals(value, that.value);

    }

    @Override
    public int hashCode() {
        // Pattern keeps Object's hashCode, so this stays consistent with the identity-based equals
        // above.
        return Objects.hash(value);
    }

    public Pattern getValue() {
        return value;
    }

    @Override
    public boolean isRegex() {
        return true;
    }

    @Override
    public OQueryRegex asRegex() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        // A regex has no child values, so nothing else is visited.
        visitor.visit(this);
    }

    @Override
    public Type type() {
        return Type.REGEX;
    }
}
