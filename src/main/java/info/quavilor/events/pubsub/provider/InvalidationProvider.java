/*
 * Map provider that pushes query-to-MatchType invalidation entries.
 */
package info.quavilor.events.pubsub.provider;

import info.quavilor.events.MatchType;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

public interface InvalidationProvider extends MapProvider<ServerStreamingQuery, MatchType> {


}
