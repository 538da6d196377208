/*
 * Pushes match results as entries from a query to a collection of server object matches.
 */
package info.quavilor.events.pubsub.provider;

import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.Collections;

public interface MatchProvider extends MapProvider<ServerStreamingQuery, Collection<ServerObjectMatch>> {

  default void push(ServerStreamingQuery query, ServerObjectMatch value) {
    // Wraps the single match in a one-element list, then delegates to the key and value push.
    push(query, Collections.singletonList(value));
  }
}
