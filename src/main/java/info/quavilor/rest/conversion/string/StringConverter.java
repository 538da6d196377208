/*
 * Passes text/plain bodies through unchanged in both directions, with no parsing or escaping.
 */
package info.quavilor.rest.conversion.string;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

/**
 * Strings as plain text, e.g. queries and code.
 */
@Accept("text/plain")
public class StringConverter extends Converter<String, String> {

    @Override
    public String toFormat(Context context, String source, Class<?>[] genericParams) {
        return source;
    }

    @Override
    public String toObject(Context context, String source, Class<?>[] genericParams) {
        return source;
    }
}
