/*
 * Publishes events as varargs or as a collection.
 */
package info.quavilor.events.pubsub.provider;

import java.util.Arrays;
import java.util.Collection;

public interface EventProvider<T> {

  default void push(T... event) {
    // Wraps the varargs array in a fixed-size list view.
    push(Arrays.asList(event));
  }

  void push(Collection<T> event);

}
