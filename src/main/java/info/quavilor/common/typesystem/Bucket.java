/*
 * Models a bucket as a name plus one of four types and converts between the path form "/type/name"
 * and Bucket objects. The constructor rejects empty names and names containing '/', so parsing
 * getPath() always gives an equal bucket. Predefined db buckets name the built-in types and
 * classes. isNative tests membership by name whatever the type by first converting to the db form.
 * Equality and hashing use both name and type.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.sample.BucketSample;
import info.quavilor.common.sample.Sample;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A named bucket of one type. Its path is "/&lt;type&gt;/&lt;name&gt;", e.g. "/db/User" or "/file/www".
 * The same name under another type is another bucket; getAsDB, getAsFile, getAsCode and
 * getAsSchema switch the type.
 */
@Sample(BucketSample.class)
public class Bucket {

    /**
     * Constant names are lower-case because they appear as-is in paths and parse matches them
     * exactly; for example "/DB/x" is rejected.
     */
    public enum BucketType {
        db, file, code, schema;

        /**
         * The path prefix of buckets of this type, e.g. "/file".
         */
        public String path() {
            // name() is the lower-case constant, so schema gives "/schema".
            return "/" + name();
        }
    }

    // native types
    public static final Bucket OBJECT = new Bucket("Object", BucketType.db);
    public static final Bucket STRING = new Bucket("String", BucketType.db);
    public static final Bucket BOOLEAN = new Bucket("Boolean", BucketType.db);
    public static final Bucket INTEGER = new Bucket("Integer", BucketType.db);
    public static final Bucket DOUBLE = new Bucket("Double", BucketType.db);
    public static final Bucket DATE = new Bucket("Date", BucketType.db);
    public static final Bucket TIME = new Bucket("Time", BucketType.db);
    public static final Bucket DATETIME = new Bucket("DateTime", BucketType.db);
    public static final Bucket GEOPOINT = new Bucket("GeoPoint", BucketType.db);
    public static final Bucket JSON_OBJECT = new Bucket("JsonObject", BucketType.db);
    public static final Bucket JSON_ARRAY = new Bucket("JsonArray", BucketType.db);
    public static final Bucket LIST = new Bucket("List", BucketType.db);
    public static final Bucket SET = new Bucket("Set", BucketType.db);
    public static final Bucket MAP = new Bucket("Map", BucketType.db);

    // native classes
    public static final Bucket USER = new Bucket("User", BucketType.db);
    public static final Bucket ROLE = new Bucket("Role", BucketType.db);
    public static final Bucket DEVICE = new Bucket("Device", BucketType.db);
    /**
     * The "logs." prefix in these two names is what makes isLog true for them.
     */
    public static final Bucket ACCESS_LOG = new Bucket("logs.AccessLog", BucketType.db);
    public static final Bucket APP_LOG = new Bucket("logs.AppLog", BucketType.db);
    public static final Bucket CRONJOB = new Bucket("jobs.Definition", BucketType.db);
    public static final Bucket CRONJOB_STATUS = new Bucket("jobs.Status", BucketType.db);
    public static final Bucket SPEED_KIT_ASSET = new Bucket("speedKit.Asset", BucketType.db);
    public static final Bucket SPEED_KIT_ASSET_CODE = new Bucket("speedKit.AssetCode", BucketType.db);
    public static final Bucket SPEED_KIT_INSTALLATION = new Bucket("speedKit.Installation", BucketType.db);
    public static final Bucket SPEED_KIT_PERFORMANCE = new Bucket("speedKit.Performance", BucketType.db);
    public static final Bucket SPEED_KIT_REVALIDATED_CODE = new Bucket("speedKit.RevalidatedCode", BucketType.db);

    /**
     * Every constant above; their names are reserved for the predefined types and classes.
     */
    private static final Set<Bucket> NATIVE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            OBJECT, STRING, BOOLEAN, INTEGER, DOUBLE, DATE, TIME, DATETIME, GEOPOINT, JSON_OBJECT, JSON_ARRAY, LIST, SET, MAP,
            USER, ROLE, DEVICE, ACCESS_LOG, APP_LOG, CRONJOB, CRONJOB_STATUS, SPEED_KIT_ASSET, SPEED_KIT_ASSET_CODE,
            SPEED_KIT_INSTALLATION, SPEED_KIT_PERFORMANCE, SPEED_KIT_REVALIDATED_CODE)));

    private static final String LOG_PREFIX = "logs.";

    private final String name;
    private final BucketType type;

    public Bucket(String name, BucketType type) {
        // '/' is excluded because it separates type and name in the path, and parse relies on the
        // name holding no further '/'.
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Invalid bucket name " + name);
        }
        this.name = name;
        this.type = Objects.requireNonNull(type);
    }

    /**
     * A path "/&lt;type&gt;/&lt;name&gt;" gives that bucket; a bare name gives a db bucket.
     */
    public static Bucket parse(String bucket) {
        return parse(bucket, BucketType.db);
    }

    /**
     * A path "/&lt;type&gt;/&lt;name&gt;" gives that bucket whatever defaultType is; a bare name gives a
     * bucket of defaultType. Anything else throws IllegalArgumentException.
     */
    public static Bucket parse(String bucket, BucketType defaultType) {
        // Null and empty input are rejected before any indexing.
        if (bucket == null || bucket.isEmpty()) {
            throw new IllegalArgumentException("Invalid bucket " + bucket);
        }
        // A bare name such as "Person" with the default type db gives /db/Person; the constructor
        // still rejects a bare name containing '/'.
        if (!bucket.startsWith("/")) {
            return new Bucket(bucket, defaultType);
        }
        // The search starts at index 1 to skip the leading '/'. For example "/file/www" gives 5,
        // while "/db" and "/" give -1 and are rejected.
        int index = bucket.indexOf('/', 1);
        if (index < 0) {
            throw new IllegalArgumentException("Invalid bucket path " + bucket);
        }
        BucketType type;
        try {
            type = BucketType.valueOf(bucket.substring(1, index));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid bucket type in " + bucket);
        }
        // For "/file/www" this is new Bucket("www", file). An empty or further-slashed rest, such
        // as "/db/" or "/db/a/b", fails in the constructor.
        return new Bucket(bucket.substring(index + 1), type);
    }

    public String getName() {
        return name;
    }

    public BucketType getType() {
        return type;
    }

    /**
     * Inverse of parse: "/db/User" parses back to an equal bucket.
     */
    public String getPath() {
        return type.path() + "/" + name;
    }

    public Bucket getAsDB() {
        return as(BucketType.db);
    }

    public Bucket getAsFile() {
        return as(BucketType.file);
    }

    public Bucket getAsCode() {
        return as(BucketType.code);
    }

    public Bucket getAsSchema() {
        return as(BucketType.schema);
    }

    private Bucket as(BucketType other) {
        // Returns this when the type already matches; callers get an equal bucket either way,
        // since equality compares values.
        return type == other ? this : new Bucket(name, other);
    }

    /**
     * Log classes are named "logs.&lt;name&gt;".
     */
    public boolean isLog() {
        // Checks the name only, so a file or code bucket named "logs.x" counts as a log too.
        return name.startsWith(LOG_PREFIX);
    }

    /**
     * True for the predefined types and classes, whatever the bucket type.
     */
    public boolean isNative() {
        // NATIVE holds only db buckets, so converting to db first is what makes, for example,
        // /file/User and /code/User native as well.
        return NATIVE.contains(getAsDB());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Bucket bucket = (Bucket) o;
        // Two buckets with the same name but different types are different buckets.
        return type == bucket.type && name.equals(bucket.name);
    }

    @Override
    public int hashCode() {
        // Agrees with equals by combining the same two fields, name and type.
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
