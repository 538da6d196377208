package info.quavilor.common.typesystem;

import java.util.Locale;

/**
 * The kinds of code stored per bucket: a module, the validation code and the handlers run on
 * insert, update, delete and partial update.
 */
public enum CodeType {
    MODULE, VALIDATE, INSERT, UPDATE, DELETE, PARTIAL;

    /**
     * The lower-case name used in paths and keys, e.g. "insert".
     */
    public String getType() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The state key of this code for a bucket, e.g. "/code/Person/insert".
     */
    public String getCodeKey(Bucket bucket) {
        return bucket.getAsCode().getPath() + "/" + getType();
    }

    /**
     * Accepts getType's form in any case; anything else throws IllegalArgumentException.
     */
    public static CodeType of(String type) {
        if (type == null) {
            throw new IllegalArgumentException("No code type given");
        }
        return valueOf(type.toUpperCase(Locale.ROOT));
    }
}
