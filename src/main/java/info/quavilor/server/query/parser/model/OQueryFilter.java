/*
 * The common type for filter nodes, which are either field-level value filters or compositions.
 * Callers test the kind with the is methods and then narrow with the as methods. FilterType lists
 * the supported query operators by their text form.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;
import info.quavilor.server.query.parser.Util;

import java.util.Arrays;

public interface OQueryFilter {

    default boolean isValueFilter(){
        return false;
    }
    default boolean isCompositionFilter(){
        return false;
    }

    /**
     * The as methods are checked narrowings. The subclass of the matching kind overrides its
     * method to return itself. Any other class throws a RuntimeException whose message is built by
     * Util.typeErrorMessage from the expected and actual class, so call the matching is method
     * first.
     */
    default OQueryFilterNode asValueFilter() {
        throw new RuntimeException(Util.typeErrorMessage(OQueryFilterNode.class, getClass()));
    }
    default OQueryCompositionNode asCompositionFilter() {
        throw new RuntimeException(Util.typeErrorMessage(OQueryCompositionNode.class, getClass()));
    }

    void accept(QueryVisitor visitor) throws QueryNotSupported;

    enum FilterType {
        EQ ("$eq"),
        NE ("$ne"),
        GT ("$gt"),
        GTE ("$gte"),
        LT ("$lt"),
        LTE ("$lte"),
        IN ("$in"),
        NIN ("$nin"),
        EXISTS ("$exists"),
        ALL ("$all"),
        MOD ("$mod"),
        REGEX ("$regex"),
        SIZE ("$size"),
        NEARSPHERE ("$nearsphere"),
        GEOWITHIN ("$geowithin"),
        AND ("$and"),
        OR ("$or"),
        NOR ("$nor");

        /**
         * The operator text, which is all lowercase. Both toString and op return it, so printing
         * GTE yields "$gte" rather than the enum name.
         */
        private final String operator;

        FilterType(String operator) {
           this.operator = operator;
        }

        /**
         * op must be non-null. The text is lowercased, trimmed, and then loses one leading and one
         * trailing double quote. For example, the input "$GTE" with its quotes becomes $gte and
         * matches GTE, and "$nearSphere" matches NEARSPHERE. Trimming happens before the quotes
         * are removed, so spaces inside the quotes remain and the match fails. Unknown operators
         * throw a RuntimeException.
         */
        public static FilterType typeFor(String op) {
            String cleanedOp = op.toLowerCase().trim().replaceAll("^\"|\"$", "");
            return Arrays.stream(FilterType.values())
                    .filter(filterType -> filterType.operator.equals(cleanedOp))
                    .findFirst()
                    .orElseThrow(()-> new RuntimeException("Operator " + op + "not supported!"));
        }

        @Override
        public String toString() {
            return this.operator;
        }

        public String op(){
            return this.operator;
        }

    }
}
