/*
 * Consumes events by polling with pull, optionally with a push-style listener. An implementation
 * that only polls inherits the listener methods, which throw.
 */
package info.quavilor.events.pubsub.listener;

import java.util.List;
import java.util.function.Consumer;

public interface EventConsumer<T> {

  /**
   * Throws UnsupportedOperationException unless it is overridden.
   */
  default void setListener(Consumer<T> listener) {
    throw new UnsupportedOperationException();
  }

  default Consumer<T> getListener() {
    throw new UnsupportedOperationException();
  }

  /**
   * Passes -1 as the wait value to pull(int).
   */
  default List<T> pull() {
    return pull(-1);
  }

  List<T> pull(int millis);

}
