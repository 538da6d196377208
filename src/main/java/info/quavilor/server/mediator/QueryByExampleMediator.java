/*
 * Answers query-by-example lookups by forwarding findOne and findAll, with the bucket, example and
 * user, to one QueryByExample implementation that the registry supplies at construction; no
 * filtering or checks happen here.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.QBE;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.QueryByExample;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.List;

public class QueryByExampleMediator implements QueryByExample {

    private final QueryByExample delegate;

    @Inject
    public QueryByExampleMediator(final QuavilorRegistry registry) {
        // Resolved once; the same instance serves every later call.
        delegate = registry.getAnyImplementation(QueryByExample.class);
    }

    @Override
    public OObject findOne(final Bucket bucket, final QBE query, final UserInfo userInfo) throws BucketNotFound {
        return delegate.findOne(bucket, query, userInfo);
    }

    @Override
    public List<OObject> findAll(final Bucket bucket, final QBE query, final UserInfo userInfo) throws BucketNotFound {
        return delegate.findAll(bucket, query, userInfo);
    }
}
