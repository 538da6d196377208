/*
 * Routes each ad hoc query to one of three AdhocQuerys backends, chosen by bucket: log buckets,
 * the user, role and device buckets, and all others. The constructor resolves the three once from
 * the registry. Every query, queryIds and count call goes through getQuery, which throws when the
 * chosen backend is absent.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.AdhocQuerys;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.BackendType;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.Set;
import java.util.stream.Stream;

public class AdhocQueryMediator implements AdhocQuerys {

    private final AdhocQuerys query;
    private final AdhocQuerys logQuery;
    private final AdhocQuerys userAndRolesQuery;

    @Inject
    public AdhocQueryMediator(QuavilorRegistry registry) {
        Set<String> implementations = registry.getAvailableImplementations(AdhocQuerys.class);
        // With several implementations, log buckets use mongolog, and users, roles and devices use
        // mongo. Other buckets use any implementation whose name does not start with mongo.
        // Because mongolog also starts with mongo, it is excluded too, so {mongo, mongolog, nsql}
        // gives nsql and {mongo, mongolog} falls back to mongo. With several other names, findAny
        // picks one of them.
        if (implementations.size() > 1) {
            logQuery = registry.getImplementation(AdhocQuerys.class, BackendType.mongolog.name());
            userAndRolesQuery = registry.getImplementation(AdhocQuerys.class, BackendType.mongo.name());
            String impl = implementations.stream()
                    .filter(name -> !name.startsWith(BackendType.mongo.name()))
                    .findAny().orElse(BackendType.mongo.name());
            query = registry.getImplementation(AdhocQuerys.class, impl);
        } else if (registry.isAvailable(AdhocQuerys.class)){
            query = registry.getAnyImplementation(AdhocQuerys.class);
            logQuery = query;
            userAndRolesQuery = query;
        } else {
            userAndRolesQuery = null;
            logQuery = null;
            query = null;
        }
    }

    private AdhocQuerys getQuery(Bucket bucket) {
        AdhocQuerys queryImpl;
        // The log check comes first, so a log bucket goes to the log backend even if it is also
        // one of the user, role or device buckets.
        if (bucket.isLog()) {
            queryImpl = logQuery;
        } else if (bucket.equals(Bucket.USER) || bucket.equals(Bucket.ROLE) || bucket.equals(Bucket.DEVICE)) {
            queryImpl = userAndRolesQuery;
        } else {
            queryImpl = query;
        }

        if (queryImpl == null) {
            throw new UnsupportedOperationException("No adhoc query implementation is available.");
        }

        return queryImpl;
    }

    @Override
    public Stream<ObjectRef> queryIds(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported {
        return getQuery(bucket).queryIds(bucket, query, start, count, sort, maxQueryExecutionTime, batchSize, userInfo);
    }

    @Override
    public Stream<OObject> query(Bucket bucket, String query, int start, int count, String sort, int maxQueryExecutionTime, int batchSize, UserInfo userInfo) throws QueryNotSupported {
        return getQuery(bucket).query(bucket, query, start, count, sort, maxQueryExecutionTime, batchSize, userInfo);
    }

    @Override
    public Long count(Bucket bucket, String query, int maxQueryExecutionTime, UserInfo userInfo) throws QueryNotSupported {
        return getQuery(bucket).count(bucket, query, maxQueryExecutionTime, userInfo);
    }

}
