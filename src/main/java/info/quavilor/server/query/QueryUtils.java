/*
 * Holds static helpers for query requests: the normalize methods clamp paging so offset plus limit
 * stays within a maximum result size, and isSortedGeoQuery reports whether a JSON query uses a geo
 * operator anywhere in its tree, walking keys and values recursively through containsPredicate.
 */
package info.quavilor.server.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.events.StreamingQuery;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class QueryUtils {

    private static final Collection<String> geoPredicates;

    static {
        geoPredicates = new HashSet<>(Arrays.asList("$near", "$nearSphere", "$geoWithin", "$geometry"));
    }

    /**
     * The range check runs on the raw value before clamping, e.g. with max 100: offset 100 throws,
     * offset -5 returns 0, offset 40 returns 40.
     */
    public static int normalizeOffset(int offset, int maxResultSize) throws QueryNotSupported {
        if (offset >= maxResultSize) {
            throw new QueryNotSupported("Offset + limit may not exceed " + maxResultSize + ", but offset already was " + offset + ".");
        }
        return offset <= 0 ? 0 : offset;
    }

    /**
     * Limit is capped at what remains after the offset, and zero or negative means all that
     * remains, e.g. max 100, offset 20: limit 0 gives 80, limit 50 gives 50, limit 90 gives 80.
     */
    public static int normalizeLimit(int limit, int offset, int maxResultSize) throws QueryNotSupported {
        int normalizedOffset = normalizeOffset(offset, maxResultSize);
        int normalizedMax = maxResultSize - normalizedOffset;
        int normalizedLimit = limit <= 0 ? normalizedMax : limit;
        return Math.min(normalizedLimit, normalizedMax);
    }

    public static boolean isSortedGeoQuery(String query) {
        if (StreamingQuery.isEmptyJSON(query)) {
            return false;
        }

        // Only top-level entries are read here; {"loc":{"$near":[1,2]}} is still true through the
        // nested search in containsPredicate.
        JsonReader reader = new JsonReader(new StringReader(query));
        JsonObject json = (JsonObject) new JsonParser().parse(reader);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String field = entry.getKey();
            JsonElement value = entry.getValue();
            if (geoPredicates.contains(field) || containsPredicate(value, geoPredicates)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsPredicate(JsonElement element, Collection<String> predicates) {
        if (predicates.isEmpty()) {
            return false;
        }

        // Arrays are searched element by element, and a primitive or JSON null holds no key, so it
        // yields false.
        if (element instanceof JsonArray) {
            for (JsonElement value : ((JsonArray) element)) {
                if (containsPredicate(value, geoPredicates)) {
                    return true;
                }
            }
            return false;
        }

        if (!(element instanceof JsonObject)) {
            return false;
        }

        JsonObject json = (JsonObject) element;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String field = entry.getKey();

            JsonElement value = entry.getValue();
            if (predicates.contains(field) || containsPredicate(value, predicates)) {
                return true;
            }
        }

        return false;
    }

}
