/*
 * Contract fed a bucket, query, metrics and result through update, and asked through asIds given a
 * result size.
 */
package info.quavilor.server.caching;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.events.pubsub.query.QueryMetrics;

import java.util.List;

public interface QueryLearner<T, E> {

    double update(Bucket db, T query, QueryMetrics metrics, List<E> result, boolean cacheable);

    boolean asIds(Bucket db, T query, int resultSize);

}
