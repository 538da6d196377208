/*
 * Registers, removes and renews streaming queries, and reports whether a query is active or
 * registered. Each single-query method wraps its argument in a one-element list and delegates to
 * the collection form.
 */
package info.quavilor.events.pubsub.provider;

import info.quavilor.events.pubsub.Timeable;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface QueryProvider extends Timeable {

  default boolean add(ServerStreamingQuery query) {
    // Expects one result per input, in order, and returns the first.
    return add(Collections.singletonList(query)).get(0);
  }

  List<Boolean> add(List<ServerStreamingQuery> query);

  @Deprecated
  default void addResult(ServerStreamingQuery query) {
    addResult(Collections.singletonList(query));
  }

  @Deprecated
  void addResult(Collection<ServerStreamingQuery> query);

  /**
   * Delegates through a singleton list, as do renewTTL and the deprecated addResult.
   */
  default void remove(ServerStreamingQuery query) {
    remove(Collections.singletonList(query));
  }

  void remove(Collection<ServerStreamingQuery> query);

  default void renewTTL(ServerStreamingQuery query) {
    renewTTL(Collections.singletonList(query));
  }

  void renewTTL(Collection<ServerStreamingQuery> query);

  boolean isActive(ServerStreamingQuery query);

  void requestInitialResult(ServerStreamingQuery query, boolean expectingInitialResult);

  boolean isRegistered(ServerStreamingQuery query);

}
