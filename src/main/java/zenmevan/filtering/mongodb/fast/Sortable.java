/*
 * Pairs a stored object with its sort key values and one direction per key, so objects can be
 * ordered by a multi-key sort. compareTo walks both key lists in step; equals checks all three
 * fields, while hashCode uses only the object.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.values.TypedValue;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;

import java.util.Iterator;
import java.util.List;

/**
 * Support class.
 *
 */
public class Sortable implements Comparable<Sortable> {

    private final SimpleDBObject object;
    private final List<TypedValue> sortValues;
    /**
     * One entry per sort key, true for ascending; it needs at least as many entries as the shorter
     * of two compared key lists, or next() throws NoSuchElementException.
     */
    private final List<Boolean> sortOrder;

    private Sortable() {
        this.object = null;
        this.sortValues = null;
        this.sortOrder = null;
    }

    public Sortable(SimpleDBObject object, List<TypedValue> sortValues, List<Boolean> sortOrder) {
        this.object = object;
        this.sortValues = sortValues;
        this.sortOrder = sortOrder;
    }

    public Sortable(ObjectUpdate object, List<TypedValue> sortValues, List<Boolean> sortOrder) {
        this(object.getObject(), sortValues, sortOrder);
    }

    @Override
    public int compareTo(Sortable o) {
        // Example: keys [1, 5] against [1, 3] with order [true, false]: the first key ties at 0,
        // the second compares non-zero and is negated because it is descending.
        Iterator<TypedValue> it = sortValues.iterator();
        Iterator<TypedValue> itOther = o.sortValues.iterator();
        Iterator<Boolean> itSortOrder = sortOrder.iterator();

        int comparator = 0;

        // Stops at the first key that differs; if one list runs out while all earlier keys tie,
        // the result is 0.
        while (it.hasNext() && itOther.hasNext() && comparator == 0) {
            TypedValue thisOne = it.next();
            TypedValue other = itOther.next();
            Boolean ascending = itSortOrder.next();

            comparator = TypedValue.getComparator(thisOne, other);

            //ascending: for descending we invert the result
            if (comparator != 0 && !ascending) {
                comparator = -comparator;
            }
        }

        return comparator;
    }

    @Override
    public String toString() {
        return "{sortable " + object + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sortable sortable = (Sortable) o;

        if (object != null ? !object.equals(sortable.object) : sortable.object != null) return false;
        if (sortValues != null ? !sortValues.equals(sortable.sortValues) : sortable.sortValues != null) return false;
        return sortOrder != null ? sortOrder.equals(sortable.sortOrder) : sortable.sortOrder == null;
    }

    @Override
    public int hashCode() {
        // Equal Sortables must have equal objects, so hashing the object alone stays consistent
        // with equals.
        return object == null ? 0 : object.hashCode();
    }

    public SimpleDBObject getObject() {
        return object;
    }

}
