/*
 * An object literal that maps field names to Field entries. It keeps insertion order for
 * iteration, streaming and printing, and reports kind OBJECT. Visiting is pre-order: the visitor
 * sees the object first and then each field value in insertion order, so nested objects are walked
 * recursively. Lookups go by key through contains and get.
 */
package info.quavilor.server.query.parser.model;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.server.query.generator.QueryVisitor;
import info.quavilor.server.query.parser.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import pl.touk.throwing.ThrowingBiConsumer;

public class OQueryObject implements OQueryVal, Iterable<OQueryObject.Field> {
    /**
     * Keys are the lookup names. Each Field also carries its own name, and no code here checks
     * that the key and the name match.
     */
    private LinkedHashMap<String, Field> values;

    public OQueryObject(Map<String, Field> values) {
        // Copies the given map into a new LinkedHashMap, in the source map's iteration order, so
        // later changes to the source do not show here.
        this.values = new LinkedHashMap<>(values);
    }

    public OQueryObject(LinkedHashMap<String, Field> values) {
        // A LinkedHashMap argument selects this more specific overload. That map is stored as is,
        // so changes the caller makes to it later are visible through this object.
        this.values = values;
    }

    public boolean isEmpty() {
        // Only this method tolerates a null map. The other methods dereference it directly.
        return values == null || values.isEmpty();
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public Type type() {
        return Type.OBJECT;
    }

    @Override
    public OQueryObject asObject() {
        return this;
    }

    @Override
    public void accept(QueryVisitor visitor) throws QueryNotSupported {
        visitor.visit(this);
        // The visitor's checked QueryNotSupported is wrapped by ThrowingBiConsumer.unchecked into
        // a WrappedException. Unlike OQuery.accept, nothing here unwraps it, so an error in a
        // nested value leaves this method as a WrappedException.
        values.forEach(ThrowingBiConsumer.unchecked((key, field) -> field.value.accept(visitor)));
    }

    @Override
    public Iterator<Field> iterator() {
        // Yields only the Field values, not the keys. Iterator's default remove throws
        // UnsupportedOperationException.
        Iterator<Map.Entry<String, Field>> iterator = values.entrySet().iterator();
        return new Iterator<Field>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Field next() {
                return iterator.next().getValue();
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OQueryObject fields = (OQueryObject) o;

        // Map equality ignores order, so an object with fields a then b equals one with b then a
        // when the entries match.
        return Objects.equals(values, fields.values);

    }

    @Override
    public int hashCode() {
        return Objects.hash(values);
    }

    @Override
    public String toString() {
        // Produces {key:value,...} with commas and no spaces, in insertion order. Keys are
        // rendered by Util.format and values by their own toString, so an empty object prints {}.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Field> field : values.entrySet()) {
            if (first) first = false;
            else sb.append(',');
            Util.format(field.getKey(), sb).append(':');
            sb.append(field.getValue().value);
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void forEach(Consumer<? super Field> consumer) {
        values.values().forEach(consumer);
    }

    public Stream<Field> stream() {
        return values.values().stream();
    }

    /**
     * An immutable name and value pair. Both parts are required.
     */
    public static class Field {
        public final String name;
        public final OQueryVal value;

        public Field(String name, OQueryVal value) {
            // A null name or value throws NullPointerException here, so every stored Field has
            // both parts.
            this.name = Objects.requireNonNull(name);
            this.value = Objects.requireNonNull(value);
        }

        public String getName() {
            return name;
        }

        public OQueryVal getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Field other = (Field) o;
            return name.equals(other.name) && value.equals(other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }

        @Override
        public String toString() {
            return "Field{" +
                    "name='" + name + '\'' +
                    ", value=" + value +
                    '}';
        }
    }

    public boolean contains(String name){
        return values.containsKey(name);
    }

    public OQueryVal get(String name) {
        // A missing name makes values.get return null, and the .value dereference then throws
        // NullPointerException. Check with contains first.
        return values.get(name).value;
    }

}
