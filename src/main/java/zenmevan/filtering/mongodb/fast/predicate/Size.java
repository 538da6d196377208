/*
 * Predicate that succeeds when the field holds a raw JSON array with exactly the configured number
 * of elements.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.List;

public class Size extends Predicate {
   private final long size;

   public Size(List<String> field, BigDecimal size, EfficientQuery efficientQuery) {
      super(field, new TypedValue(Type.TYPE_ARRAY_PLAIN, size), efficientQuery);
      // longValueExact throws ArithmeticException for a fractional or out-of-range size, e.g. 2.5,
      // so such a predicate cannot be built.
      this.size = size.longValueExact();
   }

   public boolean requiresRawJSON() {
      // The match casts the value to a JsonArray, so it needs the raw JSON form; any other value
      // counts as no match.
      return true;
   }

   @Override
   protected boolean computeMatchingStatus(TypedValue object) {
      try {
         return ((JsonArray) object.value).size() == size;
      } catch (Exception e) {
         return false;
      }
   }
}
