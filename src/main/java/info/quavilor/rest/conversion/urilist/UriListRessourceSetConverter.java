/*
 * Passes a string through unchanged. It wraps the string in a one-element array for output and
 * takes element 0 back on input, dropping any further elements.
 */
package info.quavilor.rest.conversion.urilist;

import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;

public class UriListRessourceSetConverter  extends Converter<String, String[]>
{

    @Override
    public String[] toFormat(Context context, String source, Class<?>[] genericParams)
    {
        return new String[]{source};
    }

    @Override
    public String toObject(Context context, String[] source, Class<?>[] genericParams)
    {
        return source[0];
    }
}
