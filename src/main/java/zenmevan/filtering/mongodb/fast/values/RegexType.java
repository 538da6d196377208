/*
 * Typed value wrapping a compiled Pattern, whose string form joins the type, the pattern source
 * and the flags, e.g. ending in /a.c/2.
 */
package zenmevan.filtering.mongodb.fast.values;

import zenmevan.filtering.mongodb.fast.Type;

import java.util.regex.Pattern;

public class RegexType extends TypedValue {

   protected transient String ID;

   public RegexType(Pattern pattern) {
      super(Type.TYPE_REGEX, pattern);
      ID = type + "/" + pattern.pattern() + "/" + pattern.flags();
   }

   @Override
   public String toString() {
      return ID;
   }

}
