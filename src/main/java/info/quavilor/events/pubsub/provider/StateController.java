/*
 * Discards and activates streaming queries, either per query or per partition, and looks up the
 * queries held in a partition. The overloads that take no flag pass true for removed or
 * registrationLost. The overloads that take a single query wrap it in a singleton list.
 */
package info.quavilor.events.pubsub.provider;

import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface StateController {

  void discard(int partition, boolean removed);

  default void discard(int partition) {
    discard(partition, true);
  }

  default void discard(ServerStreamingQuery query, boolean removed) {
    discard(Collections.singletonList(query), removed);
  }

  default void discard(ServerStreamingQuery query) {
    discard(query, true);
  }

  void discard(Collection<ServerStreamingQuery> query, boolean registrationLost);

  default void discard(Collection<ServerStreamingQuery> query) {
    discard(query, true);
  }

  void discardAll(boolean removed);

  default void discardAll() {
    discardAll(true);
  }

  default void setActive(ServerStreamingQuery query, int partition) {
    setActive(Collections.singletonList(query), partition);
  }

  void setActive(Collection<ServerStreamingQuery> query, int partition);

  Set<ServerStreamingQuery> getQueries(int partition);

  /**
   * Returns an immutable empty set for null or empty input. Otherwise it unions the results for
   * each partition into a new HashSet, skipping null or empty ones, so a query held in two
   * partitions appears once.
   */
  default Set<ServerStreamingQuery> getQueries(Collection<Integer> partitions) {
    if (partitions == null || partitions.isEmpty()) {
      return Collections.emptySet();
    }

    Set<ServerStreamingQuery> queries = new HashSet<>();
    partitions.stream()
        .map(this::getQueries)
        .filter(q -> q != null && !q.isEmpty())
        .forEach(queries::addAll);

    return queries;
  }

}
