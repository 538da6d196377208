/*
 * A numeric literal. Every number is stored as a double and reports kind NUMBER. isInteger is not
 * overridden, so it stays false even for a value such as 3.0. The text form comes from
 * Util.format.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;
import info.quavilor.server.query.parser.Util;

import java.util.Objects;

public class OQueryNumber implements OQueryVal {

    private final double value;

    public OQueryNumber(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OQueryNumber that = (OQueryNumber) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // Boxed Double hashing follows the same rule, so equals and hashCode agree.
        return Double.compare(that.value, value) == 0;
    }

    @Override
    public String toString() {
        return Util.format(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean isNumber() {
        return true;
    }

    @Override
    public Type type() {
        return Type.NUMBER;
    }

    @Override
    public OQueryNumber asNumber() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }

}
