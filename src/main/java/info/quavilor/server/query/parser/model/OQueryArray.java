/*
 * An array literal inside a query value. It exposes its elements as a stream, an iterator, by
 * index and by size, and reports itself as kind ARRAY. Visiting calls the visitor for the array
 * node only; a visitor that needs the elements must read them itself. size, isEmpty, get and
 * forEach treat a null element list as empty. stream, iterator, toString and isUniform read the
 * list directly.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class OQueryArray implements OQueryVal, Iterable<OQueryVal> {

    private List<OQueryVal> values;

    public OQueryArray(List<OQueryVal> values) {
        this.values = values;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, so add and remove on it
     * throw UnsupportedOperationException.
     */
    public OQueryArray(OQueryVal... values) {
        this.values = Arrays.asList(values);
    }

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public Type type() {
        return Type.ARRAY;
    }

    @Override
    public OQueryArray asArray() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
    }

    public Stream<OQueryVal> stream() {
        return values.stream();
    }

    @Override
    public void forEach(Consumer<? super OQueryVal> consumer) {
        if (values != null) //a null value list is treated as empty
            values.forEach(consumer);
    }

    public int size() {
        // A null list counts as size 0 rather than throwing.
        return values == null ? 0 : values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    /**
     * Two arrays are equal when their element lists are equal position by position, so [1,2] and
     * [2,1] differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OQueryArray that = (OQueryArray) o;

        return Objects.equals(values, that.values);

    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    public OQueryVal get(int index){
        // A null list yields null for any index. Otherwise an index outside 0..size()-1 throws
        // IndexOutOfBoundsException from the list.
        return values == null ? null : values.get(index);
    }

    public boolean isEmpty() {
        return values == null || values.isEmpty();
    }

    /**
     * The wrapper forwards only hasNext and next. Iterator's default remove throws
     * UnsupportedOperationException, so callers cannot delete elements through this iterator.
     */
    @Override
    public Iterator<OQueryVal> iterator() {
        Iterator<OQueryVal> iterator = values.iterator();
        return new Iterator<OQueryVal>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public OQueryVal next() {
                return iterator.next();
            }
        };

    }

    /**
     * Compares every element's type() tag with the first element's tag. An empty array counts as
     * uniform. For example, two NUMBER elements give true, while a NUMBER followed by a STRING
     * gives false. Tags must match exactly, so NUMBER and INTEGER are treated as different.
     */
    public boolean isUniform() {
        Optional<OQueryVal> foundType = values.stream().findFirst();
        if(foundType.isPresent()){
            Type firstType = foundType.get().type();
            return values.stream().allMatch(oQueryVal -> oQueryVal.type().equals(firstType));
        }
        return true;
    }
}
