package info.quavilor.common.typesystem;

import info.quavilor.common.sample.ObjectIdSample;
import info.quavilor.common.sample.Sample;

import java.util.Objects;
import java.util.UUID;

/**
 * The key of an object inside its bucket. Users and roles have numeric keys. A new id is a
 * temporary random key that the object keeps until a persistent id is resolved for it.
 */
@Sample(ObjectIdSample.class)
public class ObjectId {

    private final String key;
    private final boolean isNew;

    public ObjectId(String key) {
        this(key, false);
    }

    public ObjectId(int key) {
        this(Integer.toString(key), false);
    }

    private ObjectId(String key, boolean isNew) {
        this.key = Objects.requireNonNull(key);
        this.isNew = isNew;
    }

    /**
     * A fresh temporary id; two calls never give equal ids.
     */
    static ObjectId createNew() {
        return new ObjectId(UUID.randomUUID().toString(), true);
    }

    public String getKey() {
        return key;
    }

    /**
     * The key as a number, or null when the key is not a decimal int.
     */
    public Integer getAsInt() {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectId objectId = (ObjectId) o;
        return isNew == objectId.isNew && key.equals(objectId.key);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + (isNew ? 1 : 0);
    }

    @Override
    public String toString() {
        return key;
    }
}
