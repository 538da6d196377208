/*
 * Forwards every prepared-query operation unchanged to a single PreparedQuerys implementation
 * resolved from the registry when the object is built. Queries are addressed by the id that
 * prepareQuery returns, which the later execute, inspect and close calls take. Storing those ids
 * and deciding how long they live is left to the delegate.
 */
package info.quavilor.server.mediator;

import info.quavilor.common.error.QueryDisposed;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.PreparedQuerys;
import info.quavilor.pluggable.types.DbQuery;
import info.quavilor.rest.util.Inject;
import info.quavilor.util.QuavilorRegistry;

import java.util.List;
import java.util.Map;

public class PreparedQueriesMediator implements PreparedQuerys {
    private final PreparedQuerys delegate;

    @Override
    public String prepareQuery(final DbQuery query) {
        return delegate.prepareQuery(query);
    }

    @Override
    public List<ObjectRef> executePreparedQuery(final String queryId, final int offset, final int limit,
                                                final Object... params) throws QueryDisposed {
        // Offset, limit and the varargs parameters pass through as given. Paging and parameter
        // binding happen in the delegate, which may throw QueryDisposed.
        return delegate.executePreparedQuery(queryId, offset, limit, params);
    }

    @Override
    public boolean isClosed(final String queryId) {
        return delegate.isClosed(queryId);
    }

    @Override
    public Map<String, Bucket> getParameters(final String queryId) {
        return delegate.getParameters(queryId);
    }

    @Override
    public DbQuery getQuery(final String queryId) {
        return delegate.getQuery(queryId);
    }

    @Override
    public void close(final String queryId) {
        delegate.close(queryId);
    }

    @Override
    public List<String> listPreparedQueries() {
        return delegate.listPreparedQueries();
    }

    @Inject
    public PreparedQueriesMediator(final QuavilorRegistry registry) {
        this.delegate = registry.getAnyImplementation(PreparedQuerys.class);
    }
}
