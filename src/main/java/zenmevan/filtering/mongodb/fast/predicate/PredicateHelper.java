/*
 * Memoizes a derived value of type T computed from the last TypedValue seen, and recomputes only
 * when the next value wraps a different object reference. The setters let callers seed or clear
 * that memo directly.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PredicateHelper<T> {
   private static final Logger LOG = LoggerFactory.getLogger(PredicateHelper.class);

   protected T lastComputed;
   public final List<String> field;
   protected TypedValue lastSeen;

   protected PredicateHelper(List<String> field) {
      this.field = field;
   }

   protected abstract T computeValue(TypedValue value);

   public T compute(TypedValue value) {
      // The first call always computes; after that the identity of the wrapped object decides, so
      // an equal but distinct object still triggers recomputation.
      if (lastSeen == null || lastSeen.value != value.value) {
         lastSeen = value;
         lastComputed = computeValue(value);
      }
      return lastComputed;

   }

   public T getLastComputed() {
      return lastComputed;
   }

   public void setLastComputed(T lastComputed) {
      this.lastComputed = lastComputed;
   }

   public TypedValue getLastSeen() {
      return lastSeen;
   }

   public void setLastSeen(TypedValue lastSeen) {
      this.lastSeen = lastSeen;
   }
}
