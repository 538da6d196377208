/*
 * Converts a Ref to a one-element array that holds its path form, and parses it back from the
 * first entry with Ref.parse, which may throw SyntaxError.
 */
package info.quavilor.rest.conversion.urilist;

import info.quavilor.common.error.SyntaxError;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

public class UriListRefConverter extends Converter<Ref, String[]> {


    @Override
    public String[] toFormat(Context context, Ref source, Class<?>[] genericParams) {

        return new String[] { source.getAsPath() };

    }

    @Override
    public Ref toObject(Context context, String[] value, Class<?>[] genericParams) throws SyntaxError {


        // Entries after index 0 are ignored, and an empty array fails with an index exception.
        return Ref.parse(value[0] );

    }

}
