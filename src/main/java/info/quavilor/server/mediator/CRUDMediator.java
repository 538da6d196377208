/*
 * Routes every CRUD operation to one of three CRUD backends, chosen by bucket: user, role and
 * device buckets, log buckets, and all others. The backends are resolved once in the constructor.
 * Each operation takes the bucket from its argument or from the ObjectRef and forwards the call
 * unchanged, so all operations on one bucket reach the same backend.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class CRUDMediator implements CRUD {
    
    private final CRUD logCrud;
    private final CRUD userAndRolesCrud;
    private final CRUD crud;

    @Inject
    public CRUDMediator(QuavilorRegistry registry) {
        Set<String> implementations = registry.getAvailableImplementations(CRUD.class);
        // With more than one implementation, logs go to mongolog, and users, roles and devices go
        // to mongo. Other buckets go to any implementation whose name does not start with mongo,
        // falling back to mongo, and mongolog is filtered out by that prefix as well. For {mongo,
        // mongolog, nsql}, general data goes to nsql.
        if (implementations.size() > 1) {
            this.logCrud = registry.getImplementation(CRUD.class, BackendType.mongolog.name());
            this.userAndRolesCrud = registry.getImplementation(CRUD.class, BackendType.mongo.name());
            String impl = implementations.stream()
                    .filter(name -> !name.startsWith(BackendType.mongo.name()))
                    .findAny().orElse(BackendType.mongo.name());
            this.crud = registry.getImplementation(CRUD.class, impl);
        } else {
            // With a single implementation, all three fields share it.
            this.crud = registry.getAnyImplementation(CRUD.class);
            this.logCrud = crud;
            this.userAndRolesCrud = crud;
        }
    }

    private CRUD getCrud(Bucket bucket) {
        // User, role and device buckets are checked before the log test, which is the reverse of
        // the order in AdhocQueryMediator.
        if (bucket.equals(Bucket.USER) || bucket.equals(Bucket.ROLE) || bucket.equals(Bucket.DEVICE)) {
            return userAndRolesCrud;
        } else if (bucket.isLog()) {
            return logCrud;
        }
        return crud;
    }

    @Override
    public List<? extends Ref> list(Bucket bucket, int start, int count) throws RestException {
        // list, truncateBucket, exportBucket and importBucket route by the given bucket. The other
        // operations route by the ObjectRef's bucket.
        return getCrud(bucket).list(bucket, start, count);
    }

    @Override
    public OObject load(ObjectRef objectRef, UserInfo userInfo) throws RestException {
        return getCrud(objectRef.getBucket()).load(objectRef, userInfo);
    }

    @Override
    public VersionedRef revalidate(ObjectRef objectRef, UserInfo userInfo) throws RestException {
        return getCrud(objectRef.getBucket()).revalidate(objectRef, userInfo);
    }

    @Override
    public OObject insert(ObjectRef objectRef, OObject object, UserInfo userInfo) throws RestException {
        return getCrud(objectRef.getBucket()).insert(objectRef, object, userInfo);
    }

    @Override
    public OObject update(ObjectRef objectRef, OObject object, UserInfo userInfo) throws RestException {
        return getCrud(objectRef.getBucket()).update(objectRef, object, userInfo);
    }

    @Override
    public void delete(ObjectRef objectRef, UserInfo userInfo) throws RestException {
        getCrud(objectRef.getBucket()).delete(objectRef, userInfo);
    }

    @Override
    public void truncateBucket(Bucket bucket) throws RestException {
        getCrud(bucket).truncateBucket(bucket);
    }

    @Override
    public Stream<OObject> exportBucket(Bucket bucket) throws RestException {
        return getCrud(bucket).exportBucket(bucket);
    }

    @Override
    public void importBucket(Bucket bucket, Stream<OObject> data, UserInfo userInfo) throws RestException {
        getCrud(bucket).importBucket(bucket, data, userInfo);
    }
}
