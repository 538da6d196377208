package info.quavilor.pluggable.types.data;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.BucketAcl;
import info.quavilor.pluggable.Acl;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The current schema: the native types and all classes by bucket. It provides the bucket ACLs of
 * the classes.
 */
public interface Schema extends Acl {

    boolean contains(Bucket bucket);

    /**
     * @throws BucketNotFound if the schema has no type or class for the bucket
     */
    DBSchema get(Bucket bucket) throws BucketNotFound;

    List<? extends DBSchema> getAll();

    /**
     * @throws BucketNotFound if the schema has no class for the bucket
     */
    default DBClass getClass(Bucket bucket) throws BucketNotFound {
        DBSchema schema = get(bucket);
        if (!schema.isClass()) {
            throw new BucketNotFound(bucket);
        }
        return schema.asClass();
    }

    @Override
    default BucketAcl getBucketAcl(Bucket bucket) throws BucketNotFound {
        return getClass(bucket).getAcl();
    }

    /**
     * @return a new modifiable list with the specifications of all classes
     */
    default List<ClassSpecification> getSpecification() {
        return getAll().stream().filter(DBSchema::isClass).map(schema -> schema.asClass().toSpecification())
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
