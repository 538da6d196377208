package info.quavilor.rest.conversion;

import info.quavilor.common.typesystem.GeoPoint;

import java.time.LocalDateTime;

/**
 * Receives one value. Dates are UTC; all integral numbers arrive as long.
 */
public interface TypeVisitor {

    void visitNull();

    void visitString(String value);

    void visitBoolean(boolean value);

    void visitDouble(double value);

    void visitLong(long value);

    void visitDateTime(LocalDateTime value);

    void visitHash(Hash value);

    void visitSequence(Sequence value);

    void visitGeoPoint(GeoPoint value);
}
