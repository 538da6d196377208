/*
 * Registers callbacks under a listener id: one for invalidations, which receive a query and a
 * MatchType, and one for query state changes.
 */
package info.quavilor.events.pubsub.listener;

import info.quavilor.events.MatchType;
import info.quavilor.events.pubsub.query.QueryState;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.function.BiConsumer;

public interface InvalidationListener {

  void setInvalidationListener(String listenerId, BiConsumer<ServerStreamingQuery, MatchType> invalidationListener);

  void setStateListener(String listenerId, BiConsumer<ServerStreamingQuery, QueryState> stateChangeListener);
}
