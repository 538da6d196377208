/*
 * Builds a stored object from DocumentVisitor callbacks: visitMetadata records the reference,
 * version and ACL, and each visitEntry converts its value for the named field and keeps it, so all
 * visits must happen before build is called. The conversion is done by ValueReader, a TypeVisitor
 * that picks its result by the target schema's native class. Lists, sets, maps, embedded objects
 * and geo points are read by nesting further readers or builders. The static read method is the
 * shared entry point for single values, map values and keys.
 */
package info.quavilor.rest.conversion;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import info.quavilor.common.typesystem.GeoPoint;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBClassField;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.conversion.format.JsonVisitor;
import info.quavilor.rest.conversion.string.StringDateTimeConverter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds an object of a class from a visited Document. Each entry is read as the type of the field
 * with its name, so the same builder serves stored documents and JSON: integral numbers fit
 * Integer, Long and Double fields, strings fit references (as paths) and dates (as ISO strings),
 * hashes fit embedded objects, maps, geo points and JSON objects. A value that fits its field
 * type in no way throws IllegalArgumentException. Entries without a field are skipped.
 */
public class ObjectBuilder implements DocumentVisitor {

    private final DBClass cls;
    /**
     * Insertion order is kept so build sets fields in the order their entries first arrived.
     */
    private final Map<DBClassField, Object> values = new LinkedHashMap<>();
    /**
     * The three metadata fields stay null until visitMetadata runs; null means the document had
     * none.
     */
    private ObjectRef ref;
    private Version version;
    private ObjectAcl acl;

    public ObjectBuilder(DBClass cls) {
        this.cls = cls;
    }

    @Override
    public void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl) {
        this.ref = ref;
        this.version = version;
        this.acl = acl;
    }

    @Override
    public void visitEntry(String name, Type value) {
        // A name listed in ObjectReader.METADATA_FIELDS is never looked up as a field, so it is
        // handled like an unknown name.
        DBClassField field = ObjectReader.METADATA_FIELDS.contains(name) ? null : cls.getField(name);
        if (field == null) {
            // The value is still handed to accept, with a null visitor; FieldReader returns at
            // once on a null visitor.
            value.accept((TypeVisitor) null);
        } else {
            // A repeated name overwrites the earlier value but keeps its first position in the
            // map.
            values.put(field, read(value, field.getType(), field.getTypeParameters()));
        }
    }

    /**
     * The object in the builder's class, with the visited id (a new one if there was none), the
     * visited version (else none) and ACL (else the default ACL). Embedded objects carry none of
     * them.
     */
    public OObject build() {
        OObject object;
        if (cls.isEmbedded()) {
            // Embedded objects get neither a reference nor an ACL, so any visited metadata is
            // ignored here.
            object = cls.newInstance(null, null);
        } else {
            // Only the id of a visited reference is kept; the reference is rebuilt with the
            // class's bucket. Without a reference, a fresh one is created just for its id.
            ObjectId id = ref != null ? ref.getId() : ObjectRef.create(cls.getBucket()).getId();
            object = cls.newInstance(ObjectRef.of(cls.getBucket(), id, version != null ? version : Version.NONE),
                    acl != null ? acl : ObjectAcl.createDefault());
        }
        // Fields that had no entry are not set at all.
        values.forEach(object::setValue);
        return object;
    }

    /**
     * Reads one value as the given schema type (null takes any value as it comes).
     */
    public static Object read(Type value, DBSchema type, DBSchema... typeParameters) {
        // With no element collection, the reader stores its value in result, which stays null for
        // a visited null.
        ValueReader reader = new ValueReader(type, typeParameters, null);
        value.accept(reader);
        return reader.result;
    }

    /**
     * Single-use visitor: each visit method checks nativeClass and either stores a converted value
     * through set or throws mismatch.
     */
    private static final class ValueReader implements TypeVisitor {
        private final DBSchema type;
        private final DBSchema[] typeParameters;
        private final Collection<Object> elements;
        private Object result;

        /**
         * @param elements if not null, each value read is added to it instead of being the result
         */
        private ValueReader(DBSchema type, DBSchema[] typeParameters, Collection<Object> elements) {
            this.type = type;
            this.typeParameters = typeParameters;
            this.elements = elements;
        }

        /**
         * In element mode every visit appends, so one reader collects a whole sequence.
         */
        private void set(Object value) {
            if (elements != null) {
                elements.add(value);
            } else {
                result = value;
            }
        }

        /**
         * The Java class of a native type, Object for any value, null for a class.
         */
        private Class<?> nativeClass() {
            if (type == null) {
                return Object.class;
            }
            // Null marks a class type; the visit methods read it as a reference (from a string) or
            // an embedded object (from a hash).
            return type.isClass() ? null : type.asType().getNativeClass();
        }

        private boolean isJson() {
            Class<?> cls = nativeClass();
            return cls != null && JsonElement.class.isAssignableFrom(cls);
        }

        private DBSchema typeParameter(int index) {
            return typeParameters != null && typeParameters.length > index ? typeParameters[index] : null;
        }

        /**
         * Only reached with a non-null type: a null type gives Object.class, which every visit
         * method accepts.
         */
        private IllegalArgumentException mismatch(Object value) {
            return new IllegalArgumentException("The value " + value + " is no valid " + type.getBucket().getName());
        }

        @Override
        public void visitNull() {
            set(null);
        }

        @Override
        public void visitString(String value) {
            Class<?> cls = nativeClass();
            // A string for a non-embedded class is a reference path; a string for an embedded
            // class matches no branch and throws.
            if (cls == null && !type.asClass().isEmbedded()) {
                set(ObjectRef.parse(value));
            } else if (cls == Object.class || cls == String.class) {
                set(value);
            } else if (cls == LocalDateTime.class) {
                set(StringDateTimeConverter.parse(value));
            } else if (cls == LocalDate.class) {
                set(LocalDate.parse(value));
            } else if (cls == LocalTime.class) {
                set(LocalTime.parse(value));
            } else if (isJson()) {
                set(new JsonPrimitive(value));
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitBoolean(boolean value) {
            Class<?> cls = nativeClass();
            if (cls == Object.class || cls == Boolean.class) {
                set(value);
            } else if (isJson()) {
                set(new JsonPrimitive(value));
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitDouble(double value) {
            Class<?> cls = nativeClass();
            // A double fits Double and Float fields directly; Float narrows it.
            if (cls == Object.class || cls == Double.class) {
                set(value);
            } else if (cls == Float.class) {
                set((float) value);
            } else if ((cls == Integer.class || cls == Long.class) && value == Math.rint(value)
                    && value >= Long.MIN_VALUE && value < 0x1p63) {
                // For an Integer field, visitLong then applies Math.toIntExact, so 3e9 throws
                // ArithmeticException rather than IllegalArgumentException.
                visitLong((long) value);
            } else if (isJson()) {
                set(new JsonPrimitive(value));
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitLong(long value) {
            Class<?> cls = nativeClass();
            if (cls == Object.class || cls == Long.class) {
                set(value);
            } else if (cls == Integer.class) {
                set(Math.toIntExact(value));
            } else if (cls == Double.class) {
                set((double) value);
            } else if (cls == Float.class) {
                set((float) value);
            } else if (isJson()) {
                set(new JsonPrimitive(value));
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitDateTime(LocalDateTime value) {
            Class<?> cls = nativeClass();
            // Date and time fields keep only their own part of the value; a date-time has no JSON
            // branch and throws for JSON fields.
            if (cls == Object.class || cls == LocalDateTime.class) {
                set(value);
            } else if (cls == LocalDate.class) {
                set(value.toLocalDate());
            } else if (cls == LocalTime.class) {
                set(value.toLocalTime());
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitGeoPoint(GeoPoint value) {
            Class<?> cls = nativeClass();
            if (cls == Object.class || cls == GeoPoint.class) {
                set(value);
            } else {
                throw mismatch(value);
            }
        }

        @Override
        public void visitHash(Hash value) {
            Class<?> cls = nativeClass();
            if (cls == null) {
                // A reference must arrive as a string path, so a hash for a non-embedded class is
                // rejected.
                if (!type.asClass().isEmbedded()) {
                    throw mismatch("object");
                }
                // The nested builder reads the hash's entries against the embedded class's fields,
                // recursively.
                ObjectBuilder builder = new ObjectBuilder(type.asClass());
                value.accept(builder);
                set(builder.build());
            } else if (cls == GeoPoint.class) {
                // Read untyped, so the coordinates stay Long or Double, e.g. latitude 52 and
                // longitude 13.4 give 52L and 13.4, both accepted as Number.
                Map<Object, Object> coordinates = readEntries(value, null, null);
                if (!(coordinates.get("latitude") instanceof Number) || !(coordinates.get("longitude") instanceof Number)) {
                    throw mismatch(coordinates);
                }
                set(new GeoPoint(((Number) coordinates.get("latitude")).doubleValue(), ((Number) coordinates.get("longitude")).doubleValue()));
            } else if (Map.class.isAssignableFrom(cls)) {
                set(readEntries(value, typeParameter(0), typeParameter(1)));
            } else if (cls == Object.class || isJson()) {
                // Object and JSON targets take the hash as a JSON object built by JsonVisitor.
                JsonVisitor visitor = new JsonVisitor();
                visitor.visitHash(value);
                set(visitor.getResult());
            } else {
                throw mismatch("object");
            }
        }

        @Override
        public void visitSequence(Sequence value) {
            Class<?> cls = nativeClass();
            Collection<Object> collection;
            // A class type leaves cls null, which skips both collection checks and ends at the
            // mismatch.
            if (cls != null && List.class.isAssignableFrom(cls)) {
                collection = new ArrayList<>();
            } else if (cls != null && Set.class.isAssignableFrom(cls)) {
                collection = new LinkedHashSet<>();
            } else if (cls == Object.class || isJson()) {
                JsonVisitor visitor = new JsonVisitor();
                visitor.visitSequence(value);
                set(visitor.getResult());
                return;
            } else {
                throw mismatch("array");
            }
            // One element-mode reader takes every element with the first type parameter but no
            // parameters of its own, so the elements of nested collections or maps are read
            // untyped.
            value.accept(new ValueReader(typeParameter(0), null, collection));
            set(collection);
        }

        /**
         * Reads the entries of a hash, the keys as keyType, the values as valueType.
         */
        private static Map<Object, Object> readEntries(Hash hash, DBSchema keyType, DBSchema valueType) {
            // Keys keep the hash's order; a key that reads equal to an earlier one replaces its
            // value.
            Map<Object, Object> entries = new LinkedHashMap<>();
            hash.accept(new DocumentVisitor() {
                // The metadata of a hash has no place in a map, so it is dropped.
                @Override
                public void visitMetadata(ObjectRef ref, Version version, ObjectAcl acl) {
                }

                @Override
                public void visitEntry(String name, Type value) {
                    // Values are read with no type parameters, so the value type's own parameters
                    // are not applied.
                    entries.put(readKey(name, keyType), read(value, valueType));
                }
            });
            return entries;
        }

        private static Object readKey(String key, DBSchema keyType) {
            if (keyType == null) {
                return key;
            }
            if (keyType.isClass()) {
                // A class key type reads the key as a reference path.
                return ObjectRef.parse(key);
            }
            Class<?> cls = keyType.asType().getNativeClass();
            if (cls == Integer.class) {
                // A non-numeric key, e.g. "a", throws NumberFormatException.
                return Integer.valueOf(key);
            } else if (cls == Long.class) {
                return Long.valueOf(key);
            } else if (cls == Double.class) {
                return Double.valueOf(key);
            } else if (cls == Boolean.class) {
                // Boolean.valueOf gives true only for "true", ignoring case, and false for any
                // other key.
                return Boolean.valueOf(key);
            }
            // Other native key types go through visitString as if the key were a string value, so
            // a LocalDate key is parsed with LocalDate.parse and an unsupported type throws
            // mismatch.
            return read(visitor -> visitor.visitString(key), keyType);
        }
    }
}
