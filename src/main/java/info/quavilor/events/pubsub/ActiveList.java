/*
 * Contract for tracking how queries behave per collection. Queries, hinted queries and
 * invalidations are reported, and TTLs and result sizes are updated. Capacity, invalidation weight
 * and TTL smoothing can be tuned.
 */
package info.quavilor.events.pubsub;

import info.quavilor.events.MatchType;
import info.quavilor.events.pubsub.query.QueryMetrics;

public interface ActiveList<T> {

  void setQueryCapacity(int allowedQueries);

  void setInvalidationWeight(double w);

  QueryMetrics reportQuery(String collection, T query);

  QueryMetrics reportHintedQuery(String collection, T query);

  boolean reportInvalidation(String collection, T query, MatchType e);

  void update(String collection, T query, QueryMetrics metrics, long resultSize, long ttl);

  void clear();

  void setTTLUpdateAlpha(double alpha);
}
