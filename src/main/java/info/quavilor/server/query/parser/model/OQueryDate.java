/*
 * A date-time literal. It is parsed once, in the constructor, from text by StringDateTimeConverter
 * into a LocalDateTime that never changes afterwards, and it is reported as kind DATE.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.rest.conversion.string.StringDateTimeConverter;
import info.quavilor.rest.error.RestException;
import info.quavilor.server.query.generator.QueryVisitor;

import java.time.LocalDateTime;

public class OQueryDate implements OQueryVal {

    private final LocalDateTime value;

    public OQueryDate(String dateString) {
        StringDateTimeConverter dateConverter = new StringDateTimeConverter();
        try {
            // The converter's other two arguments are passed as null, and only the date text is
            // supplied.
            this.value = dateConverter.toObject(null, dateString, null);
        } catch (RestException e) {
            // A parse failure is rethrown as an unchecked RuntimeException that carries only the
            // RestException's message, not the exception as its cause.
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public boolean isDate() {
        return true;
    }

    @Override
    public Type type() {
        return Type.DATE;
    }

    @Override
    public OQueryDate asDate() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }

    public LocalDateTime getValue() {
        return value;
    }

    @Override
    public String toString(){
        // Prints the value in LocalDateTime's ISO-8601 text form, not the original input string.
        return value.toString();
    }
}
