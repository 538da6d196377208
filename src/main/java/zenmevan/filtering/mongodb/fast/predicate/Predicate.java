/*
 * Base for predicates that test one field of a JSON document against a stored typed value. The
 * document form of match pulls the field's value out through the DocumentExtractor and hands it to
 * the value form. The value form memoizes the subclass's computeMatchingStatus result, keyed on
 * the identity of the wrapped object. Subclasses only supply computeMatchingStatus, while
 * extraction fallbacks and caching stay here.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.DocumentExtractor;
import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.util.UnmodifiableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Predicate implements AbstractPredicate {

   /**
    * Matches every document and every value, ignoring the cache flag and the nesting level.
    */
   public static AbstractPredicate TRUE = new AbstractPredicate() {

      @Override
      public boolean match(DocumentExtractor cache, JsonElement document, boolean useCache, int nestLevel) {
         return true;
      }

      @Override
      public boolean match(TypedValue value, boolean useCache) {
         return true;
      }
   };
   private static final Logger LOG = LoggerFactory.getLogger(Predicate.class);
   public final transient TypedValue value;
   public final UnmodifiableList<String> field;
   public final String key;
   protected final EfficientQuery efficientQuery;
   /**
    * One-entry memo together with lastMatchStatus; a payload that is equal but a distinct object
    * still forces recomputation.
    */
   protected transient TypedValue lastSeen;

   protected transient boolean lastMatchStatus;

   protected Predicate(List<String> field, TypedValue value, EfficientQuery efficientQuery) {
      this.field = new UnmodifiableList<>(field);
      // A null field list yields an empty key; otherwise the list's string form is used, e.g. [a,
      // b] for fields a and b.
      this.key = field == null ? "" : String.valueOf(field);
      this.value = value;
      this.efficientQuery = efficientQuery;
   }

   @Override
   public boolean match(TypedValue value, boolean useCache) {
      // Without caching, the memo is neither read nor updated.
      if (!useCache) {
         return computeMatchingStatus(value);
      } else if (lastSeen == null || lastSeen.value != value.value) {
         lastSeen = value;
         lastMatchStatus = computeMatchingStatus(value);
      }

      return lastMatchStatus;
   }

   protected abstract boolean computeMatchingStatus(TypedValue value);

   @Override
   public boolean match(DocumentExtractor valueCache, JsonElement document, boolean useCache, int nestLevel) {
      try {
         TypedValue value;
         try {
            value = valueCache.extractAndCacheFromChange((JsonObject) document, this);
         } catch (ClassCastException e) {
            // The cast fails for a non-object document. With no field path the document itself is
            // the value; otherwise the field is reported as not found.
            if (field.size() == 0) {
               value = DocumentExtractor.get(document);
            } else {
               value = new TypedValue(Type.TYPE_NOTFOUND, null);
            }
         }
         return match(value, useCache);
      } catch (Exception e) {
         //as the extraction failed for sure the object is not matching so lets just say we didn't find it
         return false;
      }
   }

   @Override
   public boolean match(TypedValue value) {
      // The single-argument form always uses the cache.
      return match(value, true);
   }

   public TypedValue getValue() {
      return value;
   }
}
