/*
 * Acknowledges events, either one at a time or as a collection.
 */
package info.quavilor.events.pubsub.provider;

import java.util.Collection;
import java.util.Collections;

public interface AckProvider<T> {

  /**
   * Wraps the event in a one-element list.
   */
  default void ack(T event) {
    ack(Collections.singletonList(event));
  }

  void ack(Collection<T> event);

}
