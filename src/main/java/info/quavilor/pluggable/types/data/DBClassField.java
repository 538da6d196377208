package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.DBClassFieldFlag;
import info.quavilor.predefined.QuavilorClassField.QuavilorClassFieldFlag;
import info.quavilor.rest.conversion.ClassFieldSpecification;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * A field of a class. Fields whose name starts with "_" are hidden from clients.
 */
public interface DBClassField {

    String getName();

    DBSchema getType();

    DBSchema[] getTypeParameters();

    Map<String, String> getMetadata();

    /**
     * @return true for the fields the native classes define
     */
    boolean isPredefined();

    int getOrder();

    Set<DBClassFieldFlag> getFlags();

    /**
     * Read-only and metadata fields are maintained by the server only.
     */
    default boolean isReadOnly() {
        return getFlags().contains(QuavilorClassFieldFlag.READONLY) || getFlags().contains(QuavilorClassFieldFlag.METADATA);
    }

    default boolean isHidden() {
        return getName().startsWith("_");
    }

    /**
     * @return the type of the elements of a list or set, the value type of a map, or null if the
     * field type takes no type parameters
     */
    default DBSchema getValueTypeParameter() {
        DBSchema[] typeParameters = getTypeParameters();
        return typeParameters.length == 0 ? null : typeParameters[typeParameters.length - 1];
    }

    default ClassFieldSpecification toSpecification() {
        Bucket[] typeParameters = Arrays.stream(getTypeParameters()).map(DBSchema::getBucket).toArray(Bucket[]::new);
        return new ClassFieldSpecification(getName(), getMetadata(), getOrder(), getType().getBucket(), getFlags(), typeParameters);
    }
}
