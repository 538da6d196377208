package info.quavilor.events.pubsub.provider;

import info.quavilor.events.ObjectUpdate;

/**
 * Event provider specialised to ObjectUpdate.
 */
public interface ObjectProvider extends EventProvider<ObjectUpdate> {
}
