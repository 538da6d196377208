/*
 * Maps a list to text/uri-list lines and back, with one array entry per element. Each element goes
 * through the inherited per-type conversion for genericParams[0]. The @Accept annotation declares
 * the media type with q 0.5.
 */
package info.quavilor.rest.conversion.urilist;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.RestException;

import java.util.ArrayList;
import java.util.List;

@Accept(value = "text/uri-list", q = 0.5)
public class UriListConverter extends Converter<List<?>, String[]> {

    @Override
    public String[] toFormat(Context context, List<?> source, Class<?>[] genericParams) throws RestException {

        final String[] result = new String[source.size()];
        int i = 0;
        for (Object el : source) {
            // Only the first string from each element's conversion is kept, so the result always
            // has the same length as the list.
            result[i++] = toFormat(context, genericParams[0], el)[0];
        }
        return result;

    }

    @Override
    public List<?> toObject(Context context, String[] source, Class<?>[] genericParams) throws RestException {

        List<Object> list = new ArrayList<>(source.length);

        for (String el : source) {
            // Each line is wrapped in its own one-element array, the shape the Bucket and Ref
            // converters read at index 0.
            list.add(toObject(context, genericParams[0], new String[] { el }));
        }

        return list;

    }

}
