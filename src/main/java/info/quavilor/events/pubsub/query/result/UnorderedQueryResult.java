/*
 * Holds query results as a set, so duplicates collapse and insertion order is lost. Lists and
 * varargs are copied into a new HashSet, while a given set is kept by reference. The set is
 * created lazily by getResultSet. Equals and hashCode compare contents only, treat a null set like
 * an empty one, and ignore lastObject.
 */
package info.quavilor.events.pubsub.query.result;

import info.quavilor.events.SimpleDBObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Query Result representing a unordered set of SimpleDBObjects as results
 *
 */
public class UnorderedQueryResult implements QueryResult {

    private SimpleDBObject lastObject = null;
    protected Set<SimpleDBObject> resultSet;

    public UnorderedQueryResult() {
    }

    public UnorderedQueryResult(Set<SimpleDBObject> resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Creates {@link UnorderedQueryResult} with an ordered result set (wrapped as unordered set, actual order is lost)
     *
     * @param resultSet ordered result set to be wrapped as unordered result
     */
    public UnorderedQueryResult(List<SimpleDBObject> resultSet) {
        // A null or empty list yields a fresh empty HashSet; otherwise entries that are equal by
        // equals collapse, so [x, x, y] becomes {x, y}.
        this(resultSet != null && !resultSet.isEmpty() ? new HashSet<SimpleDBObject>(resultSet) : new HashSet<SimpleDBObject>());
    }

    public UnorderedQueryResult(SimpleDBObject... resultSet) {
        this(resultSet != null && resultSet.length != 0 ? new HashSet<SimpleDBObject>(Arrays.asList(resultSet)) : new HashSet<SimpleDBObject>());
    }

    @Override
    public String toString() {
        return getResultSet().toString();
    }

    @Override
    public Set<SimpleDBObject> getResultSet() {
        // Creating the set here means callers, including the default add in QueryResult, never get
        // null.
        if (resultSet == null) {
            resultSet = new HashSet<>();
        }
        return resultSet;
    }

    @Override
    public boolean hasResultSet() {
        // Reads the field directly so that checking does not create an empty set.
        return resultSet != null && !resultSet.isEmpty();
    }

    @Override
    public SimpleDBObject getLastObject() {
        return lastObject;
    }

    @Override
    public void setLastObject(SimpleDBObject lastObject) {
        this.lastObject = lastObject;
    }

    @Override
    public boolean isOrdered() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnorderedQueryResult that = (UnorderedQueryResult) o;

        return hasResultSet() ? resultSet.equals(that.resultSet) : !that.hasResultSet();
    }

    @Override
    public int hashCode() {
        return hasResultSet() ? resultSet.hashCode() : 0;
    }
}
