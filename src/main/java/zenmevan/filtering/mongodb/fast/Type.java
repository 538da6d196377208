package zenmevan.filtering.mongodb.fast;

/**
 * Maps type indices used by MongoDB.
 *
 */
public enum Type {
    TYPE_UNKNOWN(0),
    TYPE_MINKEY(1),
    TYPE_NULL(2),
    TYPE_NUMBERS(3),
    TYPE_SYMBOL(4),
    TYPE_OBJECT(5),
    TYPE_ARRAY(6),
    TYPE_BINDATA(7),
    TYPE_OBJECTID(8),
    TYPE_BOOLEAN(9),
    TYPE_DATE(10),
    TYPE_TIMESTAMP(11),
    TYPE_REGEX(12),
    TYPE_MAXKEY(13),
    TYPE_NONEXISTING(14),
    //for easing calculation, distinguish explicit arrays
    TYPE_ARRAY_PLAIN(15),
    /**
     * Declared before TYPE_NOTFOUND but carries 17, so ordinal() differs from type for both. Code
     * needing these numbers must read type.
     */
    TYPE_GEOMETRY(17),
    //distinguish if the key simply does NOT EXIST at all
    TYPE_NOTFOUND(16);

    /**
     * Type field of the enum item.
     */
    int type;

    /**
     * Constructor of a new type enum item.
     * @param type the initial type
     */
    Type(int type) {
        this.type = type;
    }
}
