/*
 * Holds the description of one native schema type: its bucket, Java class, simple flag, default
 * value, parent type and a predicate for type parameters. The constructor sets all of these once
 * and only getters read them, so the fields never change after creation.
 */
package info.quavilor.predefined;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.DBType;

import java.util.function.Predicate;

/**
 * A native type of the schema.
 */
public class QuavilorType<T> implements DBType<T> {

    private final Bucket bucket;
    private final Class<T> nativeClass;
    private final boolean simple;
    private final T defaultValue;
    private final DBType<?> parentType;
    /**
     * The constructor stores this as given without checking it, so it may be null.
     */
    private final Predicate<DBSchema[]> parametrizationValidator;

    public QuavilorType(Bucket bucket, Class<T> nativeClass, boolean simple, T defaultValue, DBType<?> parentType, Predicate<DBSchema[]> parametrizationValidator) {
        this.bucket = bucket;
        this.nativeClass = nativeClass;
        this.simple = simple;
        this.defaultValue = defaultValue;
        this.parentType = parentType;
        this.parametrizationValidator = parametrizationValidator;
    }

    @Override
    public Bucket getBucket() {
        return bucket;
    }

    @Override
    public Class<T> getNativeClass() {
        return nativeClass;
    }

    @Override
    public boolean isSimple() {
        return simple;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public DBType<?> getParentType() {
        return parentType;
    }

    @Override
    public Predicate<DBSchema[]> getParametrizationValidator() {
        return parametrizationValidator;
    }

    /**
     * Prints "type " followed by the bucket's own toString.
     */
    @Override
    public String toString() {
        return "type " + bucket;
    }
}
