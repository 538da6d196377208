package info.quavilor.server.query.parser;

/**
 * Text helpers for the query model: type error messages and the JSON-like rendering used by the
 * toString methods of the OQuery values.
 */
public final class Util {

    private Util() {
    }

    /**
     * E.g. "OQueryNumber can't be used as OQueryString".
     */
    public static String typeErrorMessage(Class<?> expected, Class<?> actual) {
        return actual.getSimpleName() + " can't be used as " + expected.getSimpleName();
    }

    /**
     * Whole numbers print without fraction: 3.0 gives "3", 2.5 gives "2.5", 1e20 gives "1.0E20".
     */
    public static String format(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * The value in double quotes. Parsed strings keep their escapes as written in the query (see
     * QuavilorQueryParser.STR), so the text is not escaped again: a\"b gives "a\"b", which is
     * the query's own literal.
     */
    public static String format(String value) {
        return format(value, new StringBuilder()).toString();
    }

    /**
     * Appends the value as format(String) renders it and returns the same builder.
     */
    public static StringBuilder format(String value, StringBuilder sb) {
        return sb.append('"').append(value).append('"');
    }
}
