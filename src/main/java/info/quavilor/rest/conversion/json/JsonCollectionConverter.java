/*
 * Converts collections to JSON arrays and back one element at a time, passing each element to the
 * inherited toFormat or toObject with the element type, so nested collections, maps or objects go
 * through their own converters. Reading always returns an ArrayList, even when the declared type
 * is a set.
 */
package info.quavilor.rest.conversion.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import info.quavilor.rest.conversion.Accept;
import info.quavilor.rest.conversion.Context;
import info.quavilor.rest.conversion.Converter;
import info.quavilor.rest.error.RestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists and sets as JSON arrays, each element converted as the first type parameter (or, if that
 * is missing, as its own class). Arrays are read as lists.
 */
@Accept("application/json")
public class JsonCollectionConverter extends Converter<Collection<?>, JsonElement> {

    @Override
    public JsonElement toFormat(Context context, Collection<?> source, Class<?>[] genericParams) throws RestException {
        // With no type parameter, each element is converted as Object.
        Class<?> elementType = genericParams.length > 0 ? genericParams[0] : Object.class;
        JsonArray array = new JsonArray(source.size());
        for (Object element : source) {
            array.add(toFormat(context, elementType, element));
        }
        return array;
    }

    @Override
    public Collection<?> toObject(Context context, JsonElement source, Class<?>[] genericParams) throws RestException {
        Class<?> elementType = genericParams.length > 0 ? genericParams[0] : Object.class;
        // getAsJsonArray throws IllegalStateException for a non-array input such as a single
        // object; element order is kept.
        JsonArray array = source.getAsJsonArray();
        List<Object> list = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            list.add(toObject(context, elementType, element));
        }
        return list;
    }
}
