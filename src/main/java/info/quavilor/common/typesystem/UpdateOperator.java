/*
 * Lists the partial-update operators, each with its key string and the value buckets it accepts.
 * An empty bucket list, as for SET and RENAME, means any bucket. fromKey maps a key back to its
 * constant, and supports is the check UpdateOperation runs when it is constructed.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.error.UnsupportedUpdateOperation;

import java.util.Arrays;
import java.util.List;

public enum UpdateOperator {

    SET("$set"),
    INCREMENT("$inc", Bucket.INTEGER),
    MULTIPLY("$mul", Bucket.INTEGER, Bucket.DOUBLE),
    MIN("$min", Bucket.INTEGER, Bucket.DOUBLE),
    MAX("$max", Bucket.INTEGER, Bucket.DOUBLE),
    PUT("$put", Bucket.MAP),
    REMOVE("$remove", Bucket.MAP, Bucket.SET, Bucket.LIST),
    PUSH("$push", Bucket.LIST),
    POP("$pop", Bucket.LIST),
    SHIFT("$shift", Bucket.LIST),

    ADD("$add", Bucket.SET),
    UNSHIFT("$unshift", Bucket.LIST),
    REPLACE("$replace", Bucket.LIST),

    CURRENT_DATE("$currentDate", Bucket.DATE, Bucket.DATETIME),

    BITWISE_AND("$and", Bucket.INTEGER),
    BITWISE_OR("$or", Bucket.INTEGER),
    BITWISE_XOR("$xor", Bucket.INTEGER),

    RENAME("$rename");

    private final String key;
    private final List<Bucket> supportedTypes;

    UpdateOperator(String key, Bucket... supportedTypes) {
        this.key = key;
        this.supportedTypes = Arrays.asList(supportedTypes);
    }

    public static UpdateOperator fromKey(String key) throws UnsupportedUpdateOperation {
        // Linear scan over all constants; a key that matches none gives null, not an exception, so
        // callers must check for null.
        for (UpdateOperator operation : values()) {
            if (operation.getKey().equals(key)) {
                return operation;
            }
        }
        return null;
    }

    public boolean supports(Bucket bucket) {
        // For example MULTIPLY accepts INTEGER and DOUBLE but not MAP.
        return getSupportedTypes().size() == 0 || getSupportedTypes().contains(bucket);
    }

    public List<Bucket> getSupportedTypes() {
        return supportedTypes;
    }

    public String getKey() {
        return key;
    }

}
