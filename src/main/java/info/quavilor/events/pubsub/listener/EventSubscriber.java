/*
 * Registers and unregisters two-argument callbacks, each keyed by a value of type T.
 */
package info.quavilor.events.pubsub.listener;

import java.util.function.BiConsumer;

public interface EventSubscriber<T, U> {

  void addListener(T value, BiConsumer<T, U> listener);

  void removeListener(T value, BiConsumer<T, U> listener);
}
