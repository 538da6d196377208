/*
 * Event consumer specialised to ObjectUpdate events.
 */
package info.quavilor.events.pubsub.listener;

import info.quavilor.events.ObjectUpdate;

public interface ObjectListener extends EventConsumer<ObjectUpdate> {
}
