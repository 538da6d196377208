package info.quavilor.pluggable.types.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.GeoPoint;
import info.quavilor.predefined.QuavilorType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A native type whose values are instances of a Java class
 *
 * @param <T> the Java class of the values
 */
public interface DBType<T> extends DBSchema {

    /**
     * The native types by bucket; every parent type comes before its children.
     */
    Map<Bucket, DBType<?>> NATIVE_TYPES = createNativeTypes();

    @SuppressWarnings("unchecked")
    DBType<String> STRING = (DBType<String>) NATIVE_TYPES.get(Bucket.STRING);

    @SuppressWarnings("unchecked")
    DBType<LocalDateTime> DATETIME = (DBType<LocalDateTime>) NATIVE_TYPES.get(Bucket.DATETIME);

    Class<T> getNativeClass();

    T getDefaultValue();

    /**
     * @return true if the type takes no type parameters
     */
    boolean isSimple();

    /**
     * @return the type a field of this type may be widened to, or null
     */
    DBType<?> getParentType();

    Predicate<DBSchema[]> getParametrizationValidator();

    @Override
    default boolean validateParametrization(DBSchema[] typeParameters) {
        return getParametrizationValidator().test(typeParameters);
    }

    private static Map<Bucket, DBType<?>> createNativeTypes() {
        Map<Bucket, DBType<?>> types = new LinkedHashMap<>();
        add(types, Bucket.BOOLEAN, Boolean.class, null, 0);
        add(types, Bucket.STRING, String.class, null, 0);
        DBType<?> doubleType = add(types, Bucket.DOUBLE, Double.class, null, 0);
        add(types, Bucket.INTEGER, Integer.class, doubleType, 0);
        add(types, Bucket.DATE, LocalDate.class, null, 0);
        add(types, Bucket.TIME, LocalTime.class, null, 0);
        add(types, Bucket.DATETIME, LocalDateTime.class, null, 0);
        add(types, Bucket.GEOPOINT, GeoPoint.class, null, 0);
        add(types, Bucket.JSON_OBJECT, JsonObject.class, null, 0);
        add(types, Bucket.JSON_ARRAY, JsonArray.class, null, 0);
        add(types, Bucket.LIST, List.class, null, 1);
        add(types, Bucket.SET, Set.class, null, 1);
        add(types, Bucket.MAP, Map.class, null, 2);
        return Collections.unmodifiableMap(types);
    }

    /**
     * Registers a native type without a default value that takes exactly the given number of type
     * parameters.
     */
    private static <T> DBType<T> add(Map<Bucket, DBType<?>> types, Bucket bucket, Class<T> nativeClass, DBType<?> parent, int parameterCount) {
        DBType<T> type = new QuavilorType<>(bucket, nativeClass, parameterCount == 0, null, parent,
                typeParameters -> typeParameters.length == parameterCount);
        types.put(bucket, type);
        return type;
    }
}
