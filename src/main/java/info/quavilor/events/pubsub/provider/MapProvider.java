/*
 * Event provider whose events are map entries, with helpers for a single pair or a whole map.
 */
package info.quavilor.events.pubsub.provider;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

public interface MapProvider<K, V> extends EventProvider<Map.Entry<K, V>> {

  default void push(K key, V value) {
    // Wraps the pair in a one-element list of SimpleEntry.
    push(Collections.singletonList(new AbstractMap.SimpleEntry<>(key, value)));
  }

  default void push(Map<K, V> event) {
    // The entry set is a Collection, so this resolves to push(Collection) and not to the varargs
    // overload.
    push(event.entrySet());
  }

}
