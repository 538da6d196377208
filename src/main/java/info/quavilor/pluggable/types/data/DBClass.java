/*
 * Defines the schema view of a class and builds, once at interface initialization, the fixed set
 * of native classes. createNativeClasses fills one shared field list through field(), then
 * define() turns the list into a class extending Object and clears it for the next class.
 * isPredefined and the ACCESS_LOG and APP_LOG constants read the resulting map. Default methods
 * derive new instances and ClassSpecification copies from the abstract accessors.
 */
package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.predefined.DBClassFieldFlag;
import info.quavilor.predefined.QuavilorClass;
import info.quavilor.predefined.QuavilorClassField;
import info.quavilor.predefined.QuavilorClassField.QuavilorClassFieldFlag;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.rest.conversion.ClassFieldSpecification;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class of the schema; its objects are stored in the bucket of the class. Every non-embedded
 * class extends the native class Object.
 */
public interface DBClass extends DBSchema {

    /**
     * The predefined classes of the native buckets with their predefined fields.
     */
    Map<Bucket, DBClass> NATIVE_CLASSES = createNativeClasses();

    /**
     * Declared after NATIVE_CLASSES because interface fields initialize in text order; placed
     * above it, the map would still be null here.
     */
    DBClass ACCESS_LOG = NATIVE_CLASSES.get(Bucket.ACCESS_LOG);

    DBClass APP_LOG = NATIVE_CLASSES.get(Bucket.APP_LOG);

    /**
     * @return true if the field is one of the predefined fields of the bucket's native class, or
     * of the class Object for every other bucket
     */
    static boolean isPredefined(Bucket bucket, String name) {
        DBClass nativeClass = NATIVE_CLASSES.get(bucket.getAsDB());
        // Buckets without a native class fall back to Object, so for a user-defined bucket "id"
        // counts as predefined and "username" does not, while for the user bucket "username" does.
        return (nativeClass != null ? nativeClass : NATIVE_CLASSES.get(Bucket.OBJECT)).hasField(name);
    }

    static boolean isPredefinedAndHidden(Bucket bucket, String name) {
        // The prefix test runs first and short-circuits: "username" returns false without any
        // lookup, while "_password" on the user bucket returns true.
        return name.startsWith("_") && isPredefined(bucket, name);
    }

    BucketAcl getAcl();

    boolean isEmbedded();

    /**
     * @return the superclass, null for Object and embedded classes
     */
    DBClass getSuperClass();

    String getValidationCode();

    Map<String, String> getMetadata();

    /**
     * @return the number of fields including the inherited ones
     */
    int size();

    boolean hasField(String name);

    /**
     * @return the field, inherited ones included, or null
     */
    DBClassField getField(String name);

    /**
     * @return the fields declared by this class
     */
    Collection<? extends DBClassField> getFields();

    /**
     * @return the fields of this class and its superclasses
     */
    Collection<? extends DBClassField> getAllFields();

    Collection<? extends DBClassField> getReadOnlyFields();

    /**
     * @return a new object of this class without values
     */
    <T extends OObject> T newInstance(ObjectRef ref, ObjectAcl acl);

    /**
     * @return a new object with a new id and the default ACL
     */
    default <T extends OObject> T newInstance() {
        return newInstance(ObjectRef.create(getBucket()), ObjectAcl.createDefault());
    }

    /**
     * Classes take no type parameters.
     */
    @Override
    default boolean validateParametrization(DBSchema[] typeParameters) {
        // An empty array passes and any non-empty one fails, so a class given even one type
        // parameter is rejected.
        return typeParameters.length == 0;
    }

    default ClassSpecification toSpecification() {
        DBClass superClass = getSuperClass();
        // Object has no superclass, so its specification carries a null superclass bucket; only
        // the declared fields are converted, not the inherited ones.
        return new ClassSpecification(superClass == null ? null : superClass.getBucket(), getBucket(), getAcl(),
                isEmbedded(), getValidationCode(), getMetadata(),
                getFields().stream().map(DBClassField::toSpecification).toArray(ClassFieldSpecification[]::new));
    }

    private static Map<Bucket, DBClass> createNativeClasses() {
        Set<DBClassFieldFlag> none = Collections.emptySet();
        Set<DBClassFieldFlag> metadata = Collections.singleton(QuavilorClassFieldFlag.METADATA);
        Set<DBClassFieldFlag> readOnly = Collections.singleton(QuavilorClassFieldFlag.READONLY);
        DBSchema string = DBType.NATIVE_TYPES.get(Bucket.STRING);
        DBSchema integer = DBType.NATIVE_TYPES.get(Bucket.INTEGER);
        DBSchema bool = DBType.NATIVE_TYPES.get(Bucket.BOOLEAN);
        DBSchema dateTime = DBType.NATIVE_TYPES.get(Bucket.DATETIME);
        DBSchema json = DBType.NATIVE_TYPES.get(Bucket.JSON_OBJECT);
        // All eight permissions are DENY_ALL; every class defined after the device class uses this
        // ACL.
        BucketAcl adminOnly = new BucketAcl(Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL,
                Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL, Permission.DENY_ALL);
        Map<Bucket, DBClass> classes = new LinkedHashMap<>();
        // One list is reused for every class; define() empties it after each class, so each class
        // receives only the fields added since the previous define().
        List<QuavilorClassField> f = new ArrayList<>();

        field(f, "id", string, metadata);
        field(f, "version", integer, metadata);
        field(f, "acl", json, metadata);
        field(f, "createdAt", dateTime, readOnly);
        field(f, "updatedAt", dateTime, readOnly);
        // Object is defined first and gets no superclass, because define() looks Object up in a
        // map that is still empty at this point.
        define(classes, Bucket.OBJECT, BucketAcl.createDefault(), f);

        field(f, "username", string, none);
        field(f, "inactive", bool, readOnly);
        field(f, "_password", string, none);
        field(f, "_salt", string, none);
        field(f, "_revokedAt", dateTime, none);
        // A map field takes two type parameters, here key and value both string, matching the
        // count that the native MAP type checks.
        field(f, "_oAuth", DBType.NATIVE_TYPES.get(Bucket.MAP), none, string, string);
        field(f, "_tempUsername", string, none);
        field(f, "_verificationNonce", string, none);
        // The returned user class serves as the element type of the role's users set below, so it
        // must be defined before ROLE.
        DBClass user = define(classes, Bucket.USER, BucketAcl.createDefault(), f);

        field(f, "name", string, none);
        field(f, "users", DBType.NATIVE_TYPES.get(Bucket.SET), none, user);
        define(classes, Bucket.ROLE, BucketAcl.createDefault(), f);

        field(f, "deviceOs", string, none);
        field(f, "_subscription", json, none);
        define(classes, Bucket.DEVICE, BucketAcl.createDefault(), f);

        field(f, "date", dateTime, none);
        field(f, "status", integer, none);
        field(f, "method", string, none);
        field(f, "url", string, none);
        field(f, "origin", string, none);
        field(f, "query", json, none);
        field(f, "ip", string, none);
        field(f, "server", string, none);
        field(f, "upload", integer, none);
        field(f, "download", integer, none);
        field(f, "latency", integer, none);
        define(classes, Bucket.ACCESS_LOG, adminOnly, f);

        field(f, "date", dateTime, none);
        field(f, "level", string, none);
        field(f, "message", string, none);
        field(f, "data", json, none);
        define(classes, Bucket.APP_LOG, adminOnly, f);

        field(f, "url", string, none);
        field(f, "variation", string, none);
        field(f, "assetOrigin", string, none);
        field(f, "contentType", string, none);
        field(f, "mediaType", string, none);
        field(f, "contentHash", string, none);
        field(f, "originETag", string, none);
        field(f, "originLastModified", dateTime, none);
        field(f, "expiresAt", dateTime, none);
        field(f, "revalidatedAt", dateTime, none);
        field(f, "isInstant", bool, none);
        field(f, "revalidationIDs", DBType.NATIVE_TYPES.get(Bucket.SET), none, string);
        define(classes, Bucket.SPEED_KIT_ASSET, adminOnly, f);

        field(f, "domain", string, none);
        field(f, "status", string, none);
        field(f, "config", string, none);
        field(f, "custom", string, none);
        field(f, "loader", string, none);
        field(f, "sw", string, none);
        field(f, "swVersion", string, none);
        field(f, "dynamicFetcher", string, none);
        field(f, "dynamicFetcherConfig", string, none);
        define(classes, Bucket.SPEED_KIT_INSTALLATION, adminOnly, f);

        // The list is empty here after the previous define(), so these three classes declare no
        // fields of their own and carry only those inherited from Object.
        define(classes, Bucket.SPEED_KIT_PERFORMANCE, adminOnly, f);
        define(classes, Bucket.CRONJOB, adminOnly, f);
        define(classes, Bucket.CRONJOB_STATUS, adminOnly, f);
        return Collections.unmodifiableMap(classes);
    }

    /**
     * Adds a predefined field whose order is its position in the list.
     */
    private static void field(List<QuavilorClassField> fields, String name, DBSchema type, Set<DBClassFieldFlag> flags, DBSchema... typeParameters) {
        // Orders restart at zero per class because the list is cleared: Object's id gets 0 and
        // updatedAt gets 4, while the user class's username gets 0 again.
        fields.add(new QuavilorClassField(name, fields.size(), type, flags, typeParameters));
    }

    /**
     * Creates a native class with the collected fields, extending Object, and clears the list.
     */
    private static DBClass define(Map<Bucket, DBClass> classes, Bucket bucket, BucketAcl acl, List<QuavilorClassField> fields) {
        // This is null while Object itself is being defined, which makes Object the root; every
        // later class gets Object as its superclass.
        QuavilorClass superClass = (QuavilorClass) classes.get(Bucket.OBJECT);
        QuavilorClass cls = new QuavilorClass(superClass, bucket, false, acl, QuavilorObject::new, null, null);
        // toArray copies the fields into a new array, so clearing the list afterwards leaves this
        // class's fields intact.
        cls.init(fields.toArray(new QuavilorClassField[0]));
        fields.clear();
        // Registering Object here is what lets each following define() call find its superclass.
        classes.put(bucket, cls);
        return cls;
    }
}
