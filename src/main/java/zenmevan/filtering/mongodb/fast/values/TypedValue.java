/*
 * Pairs a Type tag with a raw Java value and orders such values against each other. compare
 * returns a bitmask of less, equal, greater and not-comparable hints, comparing arrays element by
 * element, and getComparator folds that mask into -1, 0 or 1. Equality and hashing use the tag
 * plus the value's own equals. The string form, cached in stringRepresentation, drives comparison
 * between two arrays.
 */
package zenmevan.filtering.mongodb.fast.values;

import zenmevan.filtering.mongodb.fast.Type;
import zenmevan.filtering.mongodb.fast.predicate.ComparatorWrapper;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

public class TypedValue implements Comparable<TypedValue> {

   /**
    * Shared instance for the null tag with no payload.
    */
   public static final TypedValue NULL = new TypedValue(Type.TYPE_NULL, null);
   public final Type type;
   public final Object value;

   /**
    * Filled lazily by getString and reused afterwards; subclasses may fill it their own way.
    */
   protected String stringRepresentation;

   public TypedValue(Type type, Object value) {
      this.type = type;
      this.value = value;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      TypedValue value1 = (TypedValue) o;

      // Values with different tags are never equal, even when their payloads are equal objects.
      if (type != value1.type) {
         return false;
      }
      return value != null ? value.equals(value1.value) : value1.value == null;
   }

   @Override
   public int hashCode() {
      int result = type.ordinal();
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return type + String.valueOf(value);
   }

   @Override
   public int compareTo(TypedValue o) {
      return compare(this, o);
   }

   private static Integer compare(TypedValue one, TypedValue other) {
      return compare(one, other, 0);
   }

   /**
    * returns a hint as a bitmask: 2 = less than, 4 = equal, 8 = greater than, 16 = not comparable
    */
   private static Integer compare(TypedValue one, TypedValue other, int level) {
      // A null reference and a TYPE_NULL value count as the same, so two nulls of either kind are
      // equal.
      if (one == other || (isNull(one) && isNull(other))) {
         return ComparatorWrapper.EQ;
      }

      // Outside arrays, any non-null value orders above null.
      if (!isNull(one) && isNull(other) && one.type != Type.TYPE_ARRAY && other.type != Type.TYPE_ARRAY) {
         return ComparatorWrapper.GT;
      }

      if (isNull(one) && !isNull(other) && one.type != Type.TYPE_ARRAY && other.type != Type.TYPE_ARRAY) {
         return ComparatorWrapper.LT;
      }

      if (!Objects.equals(one.type, other.type)) {
         if (one.type == Type.TYPE_ARRAY) {
            int comp = 0;
            // Each element is compared on its own and the hint bits are OR'ed, e.g. [1, 5] against
            // 3 sets both the less and the greater bit.
            for (TypedValue v : (List<TypedValue>) one.value) {
               int c;
               // A nested array is not compared with a scalar, so such an element contributes only
               // the not-comparable bit.
               if (v.type == Type.TYPE_ARRAY && other.type != Type.TYPE_ARRAY) {
                  c = ComparatorWrapper.INCOMPARABLE;
               } else {
                  c = compare(v, other, level + 1);
               }
               comp = comp | c;
            }

            // an empty array is not comparable to anything
            return comp == 0 ? ComparatorWrapper.INCOMPARABLE : comp;
         } else if (other.type == Type.TYPE_ARRAY) {
            int comp;
            // At top level a scalar on the left cannot match an array on the right; nested calls
            // reuse the array branch with the operands swapped.
            if (level == 0) {
               comp = ComparatorWrapper.INCOMPARABLE;
            } else {
               comp = compare(other, one, level);
            }

            // swap the less/greater bits, as the operands were compared in reverse order
            if (comp != ComparatorWrapper.INCOMPARABLE) {
               boolean lt = (comp & ComparatorWrapper.LT) != 0;
               boolean gt = (comp & ComparatorWrapper.GT) != 0;

               if (lt) {
                  comp = comp & ~ComparatorWrapper.LT;
                  comp = comp | ComparatorWrapper.GT;
               }

               if (gt) {
                  comp = comp | ComparatorWrapper.LT;
                  comp = comp & ~ComparatorWrapper.GT;
               }
            }
            return comp;
         } else { // not possible to verify/satisfy any predicate
            return ComparatorWrapper.INCOMPARABLE;
         }
      }

      int comparator;
      switch (other.type) {
         case TYPE_NUMBERS:
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
            comparator = ((BigDecimal) one.value).compareTo((BigDecimal) other.value);
            break;
         case TYPE_ARRAY:
            // Two arrays compare by their joined text, e.g. [10] against [9] compares the strings
            // 10 and 9 and yields less.
            String oneString = one.getString();
            String otherString = other.getString();
            comparator = oneString.compareTo(otherString);
            break;
         case TYPE_BOOLEAN:
            comparator = ((Boolean) one.value).compareTo((Boolean) other.value);
            break;
         case TYPE_NULL:
            comparator = 0;
            break;
         case TYPE_NONEXISTING:
            comparator = 0;
            break;
         case TYPE_OBJECTID:
         case TYPE_SYMBOL:
            comparator = ((String) one.value).compareTo((String) other.value);
            break;
         case TYPE_DATE:
            comparator = OffsetDateTime.timeLineOrder().compare((OffsetDateTime) one.value, (OffsetDateTime) other.value);
            break;
         default:
            // Any other tag, such as a regex, cannot be ordered here and raises
            // IllegalArgumentException.
            throw new IllegalArgumentException("Comparison between " + other.value + " and " + one.value + " not supported, yet! Sorry!");
      }

      if (comparator == 0) {
         return ComparatorWrapper.EQ;
      } else if (comparator < 0) {
         return ComparatorWrapper.LT;
      } else {
         return ComparatorWrapper.GT;
      }
   }

   /**
    * joins array elements with commas; scalar values use their own string form
    */
   private static String toString(TypedValue value) {
      // Recurses into nested arrays, e.g. [1, [2, 3]] becomes 1,2,3; StringBuilder appends a null
      // scalar as the text null.
      if (value.type == Type.TYPE_ARRAY) {
         StringBuilder builder = new StringBuilder();
         boolean first = true;
         for (TypedValue v : (List<TypedValue>) value.value) {
            if (!first) {
               builder.append(',');
            } else {
               first = false;
            }
            builder.append(toString(v));
         }
         return builder.toString();
      } else {
         return value.value == null ? null : value.value.toString();
      }
   }

   /**
    * compares two values and returns a comparator
    *
    * @return a comparator 0 for equal, -1 for less than, 1 for greater
    */
   public static int getComparator(TypedValue o1, TypedValue o2) {
      // Both operands must be non-null references; a TYPE_NULL value is still accepted.
      Objects.requireNonNull(o1);
      Objects.requireNonNull(o2);
      int c = compare(o1, o2);
      return getComparator(c);
   }

   public static int getComparator(int c) {
      // The equal bit wins over the others. A mask with both less and greater, as from [1, 5]
      // against 3, gives 1, and a mask with only the not-comparable bit gives -1.
      if ((c & ComparatorWrapper.EQ) != 0) {
         return 0;
      } else if ((c & ComparatorWrapper.GT) != 0) {
         return 1;
      } else {
         return -1;
      }
   }

   public String getString() {
      if (stringRepresentation == null) {
         stringRepresentation = toString(this);
      }
      return stringRepresentation;
   }

   public static boolean isNull(TypedValue value) {
      // TYPE_NONEXISTING is not treated as null here.
      return value == null || value.type == Type.TYPE_NULL;
   }
}
