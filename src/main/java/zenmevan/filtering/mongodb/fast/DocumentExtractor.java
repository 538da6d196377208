/*
 * Reads values out of Gson JSON documents by field path and wraps them as TypedValue with a
 * comparison type, for use in predicate evaluation. The static methods walk a path through objects
 * and numeric array indexes, detect a type from the JSON shape (extended-JSON keys such as $date,
 * $regex and _id mark special objects), and convert the element into a Java value of that type. An
 * instance adds two caches keyed by path, one for raw JSON elements and one for typed values. Both
 * caches belong to one change document at a time and are replaced whenever a different document
 * instance is passed, so many predicates over the same change share their lookups.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.predicate.Predicate;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentExtractor.class);

    /**
     * Typed values per path for currentChange. The key is the path only, so the type of the first
     * request for a path decides what later requests for that path get.
     */
    private Map<List<String>, TypedValue> valueCache;
    private Map<List<String>, JsonElement> jsonCache;
    /**
     * The document the caches belong to, compared by reference in validateCaches.
     */
    private JsonObject currentChange;

    /**
     * Converts using the predicate's value type rather than the type found in the document, so a
     * document value of another shape can make getValue throw.
     */
    public static TypedValue extract(JsonObject document, Predicate predicate) {
        JsonElement jsonValue = extractJsonElement(document, predicate.field);

        return get(jsonValue, predicate.value.type);
    }

    /**
     * An empty path returns the element itself. A JSON null met partway along the path is neither
     * an object nor an array, so the walk ends with null; a JSON null at the end is returned as
     * JsonNull. For example, with {"tags":["a","b"]}, the path ["tags","5"] or ["tags","x"] gives
     * null.
     */
    private static JsonElement extractJsonElement(JsonElement object, List<String> field) {
        JsonElement value = object;

        for(String key : field){
            if(value == null)
                return null;
            if(value instanceof JsonObject){
                JsonObject obj = (JsonObject)value;
                value = obj.get(key);
            } else if (value instanceof JsonArray && key.matches("\\d{1,9}")) {
                // a numeric segment addresses one array element, e.g. "tags.1"
                JsonArray array = (JsonArray) value;
                int index = Integer.parseInt(key);
                value = index < array.size() ? array.get(index) : null;
            } else
                return null; // a non-object was reached before the path ended: the field does not exist

        }
        return value;
    }

    /**
     * @return the value converted to the indicated type (with a null value if a non existing type was indicated)
     */
    public static TypedValue get(JsonElement value, Type type) {
        Object val = getValue(type, value);

        return new TypedValue(type, val);
    }

    /**
     * @return the determined type with the value (the non existing type if no value was specified, or the null type if this JsonElement is a JSON null)
     */
    public static TypedValue get(JsonElement value) {
        Type type = getType(value);
        return get(value, type);
    }

    /**
     * @return null if no value was found for the specified path, otherwise the correct value
     */
    public static TypedValue getTypedValue(JsonObject document, List<String> field) {
        JsonElement value = extractJsonElement(document, field);
        if(value == null)
            return null;

        Type type = getType(value);
        return get(value, type);
    }

    /**
     * A missing element is allowed only for the null and nonexisting types. TYPE_NULL yields the
     * string "null" while TYPE_NONEXISTING yields Java null, which keeps a JSON null apart from a
     * missing field.
     */
    public static Object getValue(Type type, JsonElement jsonElement) {
        if(jsonElement == null) {
            if (type == Type.TYPE_NULL)
                return "null";
            else if (type == Type.TYPE_NONEXISTING)
                return null;
            else
                throw new IllegalArgumentException("Actual type was null, but indicated type was not (" + type + ")");
        }
        try {
        switch (type) {
            case TYPE_NULL:
                return "null";
            case TYPE_NUMBERS:
                // Built from the JSON text rather than from a double, so a value like 0.1 keeps
                // its exact decimal digits.
                return new BigDecimal(jsonElement.toString());
            case TYPE_SYMBOL:
                return jsonElement.getAsString();
            case TYPE_ARRAY:
                return getList((JsonArray)jsonElement);
            case TYPE_DATE:
                // Accepts either a plain string or an extended-JSON object whose $date is a
                // string. Either way, OffsetDateTime.parse needs ISO-8601 text with an offset, or
                // it throws DateTimeParseException.
                String dateString =  jsonElement.isJsonPrimitive() ? // first check if its already a string or was a Date type indicated
                                                jsonElement.getAsString() :
                                                ((JsonObject)jsonElement).get("$date").getAsString();

                return  OffsetDateTime.parse(dateString);
            case TYPE_BOOLEAN:
                return jsonElement.getAsBoolean();
            case TYPE_OBJECT:
                return jsonElement;
            case TYPE_OBJECTID:
                return jsonElement.getAsString();
            case TYPE_REGEX:
                return buildRegex((JsonObject)jsonElement);
            // Types without a case end here and throw, for example TYPE_TIMESTAMP,
            // TYPE_ARRAY_PLAIN, or TYPE_NONEXISTING when an element is present.
            default:
                if(type.ordinal() >= 1 && type.ordinal() <= 13)
                    throw new IllegalArgumentException("Unsupported type: " + type);
                else
                    throw new IllegalArgumentException("Only type rank between 1 and 13 allowed, but was: " + type + ".");
        }
        } catch(ClassCastException e){
            throw e;
        }
    }

    /**
     * Types each element on its own and recurses into nested arrays, so [1, "a", null] becomes a
     * number entry, a symbol entry and a null entry.
     */
    private static List<TypedValue> getList(JsonArray jsonElement) {
        List<TypedValue> values = new ArrayList<>();

        for (JsonElement e : jsonElement)
        {
                Type t = getType(e);

                Object v = getValue(t, e);
                values.add(new TypedValue(t, v));
        }

        return values;
    }

    /**
     * Turns an extended-JSON regex object into a Pattern. For example,
     * {"$regex":"^ab","$options":"im"} compiles with CASE_INSENSITIVE | MULTILINE, and a missing
     * $options means no flags. The option x, or any unknown letter, throws.
     */
    private static Pattern buildRegex(JsonObject value) {
        String regex = value.get("$regex").getAsString();
        JsonElement optionsElem = value.get("$options");
        String optionsString = optionsElem == null ? null : optionsElem.getAsString();

        Objects.requireNonNull(regex, "regex must not be null!");

        int flags = 0;

        for(char option:optionsString == null ? new char[]{} : optionsString.toCharArray()) {
            switch(option) {
                case 'i':
                    flags = flags | Pattern.CASE_INSENSITIVE;
                    break;
                case 'm':
                    flags = flags | Pattern.MULTILINE;
                    break;
                case 'x':
                    throw new IllegalArgumentException("Yet unsupported option: " + option);
                case 's':
                    flags = flags | Pattern.DOTALL;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option: " + option);
            }
        }

        return Pattern.compile(regex, flags);
    }

    /*
        determines the comparison type of a JSON value
    */
    public static Type getType(JsonElement value){
        if(value == null) {
            return Type.TYPE_NONEXISTING;
        }

        if(value.isJsonNull()) {
            return Type.TYPE_NULL;
        }

        if(value instanceof JsonPrimitive) {
            JsonPrimitive primitive = ((JsonPrimitive) value);
            if(primitive.isNumber())
                return Type.TYPE_NUMBERS;

            if(primitive.isString())
                return Type.TYPE_SYMBOL;

            if(primitive.isBoolean())
                return Type.TYPE_BOOLEAN;
        } else{

            if(value instanceof JsonObject) {
                JsonObject object = ((JsonObject) value);

                if(object.has("$date")) return Type.TYPE_DATE;
                else if(object.has("$timestamp")) return Type.TYPE_TIMESTAMP;
                else if(object.has("$regex")) return Type.TYPE_REGEX;
                else if(object.has("_id")) return Type.TYPE_OBJECTID;
                else return Type.TYPE_OBJECT;
            } else if(value instanceof JsonArray)
                return Type.TYPE_ARRAY;
        }

        throw new IllegalArgumentException("Cannot determine type for comparison: " + value);
    }

    public TypedValue extractAndCacheFromChange(JsonObject document, Predicate predicate){
        return extractAndCacheFromChange(document, predicate.field, predicate.value.type);
    }

    /**
     * TYPE_ARRAY_PLAIN skips conversion: the raw element from the JSON cache is wrapped as
     * TYPE_ARRAY. Its value is therefore a JsonElement rather than the list getValue builds, and
     * it is null for a missing path.
     */
    public TypedValue extractAndCacheFromChange(JsonObject document, List<String> field, Type type){
        // Must run first, so both caches match this document before either is read.
        validateCaches(document);

        switch (type){
            case TYPE_ARRAY_PLAIN:
                return new TypedValue(Type.TYPE_ARRAY, extractAndCacheJsonObject(document, field));
            default:
                TypedValue value = valueCache.get(field);
                if(value == null){
                    value = extractFromChange(document, field, type);
                    valueCache.put(field, value);
                }
                return value;
        }
    }

    /**
     * A missing path stores null, which reads back as a miss, so that path is walked again on each
     * request.
     */
    private JsonElement extractAndCacheJsonObject(JsonObject document, List<String> field) {
        validateCaches(document);
        JsonElement value = jsonCache.get(field);
        if(value == null) {
            value = extractJsonElement(document, field);
            jsonCache.put(field, value);
        }
        return value;
    }

    /**
     * Compares by reference, so an equal but separate document object still resets both caches.
     * Caching only pays off when callers pass the same instance for every predicate of one change.
     */
    private void validateCaches(JsonObject document) {
        if(document != this.currentChange){
            this.currentChange = document;
            this.valueCache = new HashMap<List<String>, TypedValue>();
            this.jsonCache = new HashMap<List<String>, JsonElement>();
        }
    }

    /**
     * Takes the type from the predicate for dates and regexes, and from the document otherwise. A
     * date predicate forces date conversion of any present value, so a value that is not a date
     * throws from getValue. A regex predicate reads the field with getAsString, so the number 42
     * becomes "42".
     */
    private TypedValue extractFromChange(JsonObject document, List<String> field, Type t) {
        JsonElement jsonValue = extractAndCacheJsonObject(document, field);

        Type type;
        switch(t){
            case TYPE_DATE:
                type = jsonValue == null ? Type.TYPE_NONEXISTING : Type.TYPE_DATE;
                break;

            case TYPE_REGEX:
                // the predicate is a regex, so the document field itself is read as a string
                type = jsonValue == null ? Type.TYPE_NONEXISTING : Type.TYPE_SYMBOL;
                break;

            default:
                type = getType(jsonValue);
                // A document's embedded object that has an _id is still an object, not an id string.
                if (type == Type.TYPE_OBJECTID && !jsonValue.isJsonPrimitive())
                    type = Type.TYPE_OBJECT;

        }

        return get(jsonValue, type);
    }

    /**
     * jsonCache is left in place, but with currentChange null, the next call with any document
     * goes through validateCaches and replaces both caches.
     */
    public void clear() {
        this.valueCache = new HashMap<List<String>, TypedValue>();
        this.currentChange = null;
    }
}
