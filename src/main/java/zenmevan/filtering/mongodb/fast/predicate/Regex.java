/*
 * Predicate that succeeds when the stored regular expression is found anywhere in the field's
 * string value.
 */
package zenmevan.filtering.mongodb.fast.predicate;

import zenmevan.filtering.mongodb.fast.EfficientQuery;
import zenmevan.filtering.mongodb.fast.values.RegexType;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import java.util.List;
import java.util.regex.Pattern;

public class Regex extends Predicate {

   private final Pattern pattern;

   public Regex(List<String> field, RegexType value, EfficientQuery efficientQuery) {
      super(field, value, efficientQuery);
      pattern = (Pattern) value.value;
   }

   @Override
   protected boolean computeMatchingStatus(TypedValue object) {
      try {
         // find() accepts a match at any position; a non-string or null value fails in the cast or
         // the matcher call and counts as no match.
         return pattern.matcher((String) object.value).find();
      } catch (Exception e) {
         return false;
      }
   }

}
