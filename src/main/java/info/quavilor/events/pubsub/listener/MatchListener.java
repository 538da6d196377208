/*
 * Adds and removes callbacks per streaming query: match callbacks receive the query and a matched
 * server object, and state callbacks receive the query and its new QueryState.
 */
package info.quavilor.events.pubsub.listener;

import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.QueryState;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.function.BiConsumer;

public interface MatchListener {

  void addMatchListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, ServerObjectMatch> listener);
  void removeMatchListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, ServerObjectMatch> listener);

  void addStateListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, QueryState> listener);
  void removeStateListener(ServerStreamingQuery query, BiConsumer<ServerStreamingQuery, QueryState> listener);
}
