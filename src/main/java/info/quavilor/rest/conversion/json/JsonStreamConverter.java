/*
 * Converts streams to JSON arrays and back, element by element through the inherited converters,
 * as the collection converter does. Writing drains the whole stream into one in-memory array, and
 * reading converts every element before returning a stream over the resulting list.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.RestException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Streams as JSON arrays, like collections. Writing consumes and closes the stream, which runs its
 * close handlers (e.g. a streaming query's registration); reading reads all elements first.
 */
@Accept("application/json")
public class JsonStreamConverter extends Converter<Stream<?>, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, Stream<?> source, Class<?>[] genericParams) throws RestException {
        Class<?> elementType = genericParams.length > 0 ? genericParams[0] : Object.class;
        JsonArray array = new JsonArray();
        // try-with-resources closes the stream even when an element's conversion throws, so its
        // close handlers run either way.
        try (source) {
            // An explicit iterator lets the checked RestException from toFormat propagate, which a
            // forEach lambda could not throw.
            for (Iterator<?> iterator = source.iterator(); iterator.hasNext(); ) {
                array.add(toFormat(context, elementType, iterator.next()));
            }
        }
        return array;
    }

    @Override
    public Stream<?> toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        Class<?> elementType = genericParams.length > 0 ? genericParams[0] : Object.class;
        List<Object> elements = new ArrayList<>();
        for (JsonElement element : source.getAsJsonArray()) {
            elements.add(toObject(context, elementType, element));
        }
        return elements.stream();
    }
}
