/*
 * Controls query state and exposes timing, and drains the queries added or removed since the last
 * pull.
 */
package info.quavilor.events.pubsub.listener;

import info.quavilor.events.pubsub.Timeable;
import info.quavilor.events.pubsub.provider.StateController;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.List;

public interface QueryListener extends StateController, Timeable {

  List<ServerStreamingQuery> pullAdded();

  List<ServerStreamingQuery> pullRemoved();

}
