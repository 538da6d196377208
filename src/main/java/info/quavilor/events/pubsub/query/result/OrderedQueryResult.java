package info.quavilor.events.pubsub.query.result;

import info.quavilor.events.SimpleDBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Query Result representing an ordered list of SimpleDBObjects as results
 *
 */
public class OrderedQueryResult implements QueryResult {

    private boolean isComplete = false;
    private List<SimpleDBObject> resultSet;

    public OrderedQueryResult() {
    }

    /**
     * Creates {@link OrderedQueryResult} with a result set and default {@code isComplete == false}
     *
     * @param resultSet result set to be wrapped as ordered result
     */
    public OrderedQueryResult(List<SimpleDBObject> resultSet) {
        this(resultSet, false);
    }

    /**
     * Creates {@link OrderedQueryResult} with an ordered result set and {@code isComplete} flag as provided
     *
     * @param resultSet  ordered result set to be wrapped as ordered result
     * @param isComplete if flag is set, there will be no more results in the future,
     *                   otherwise further result updates might arrive
     */
    public OrderedQueryResult(List<SimpleDBObject> resultSet, boolean isComplete) {
        // The list is stored as given and may be null. getResultSet() replaces null later.
        this.isComplete = isComplete;
        this.resultSet = resultSet;
    }

    @Override
    public String toString() {
        return getResultSet().toString();
    }

    @Override
    public List<SimpleDBObject> getResultSet() {
        // Created on first access, so callers never get null. hasResultSet() does not trigger
        // this.
        if (resultSet == null) {
            resultSet = new ArrayList<>();
        }
        return resultSet;
    }

    @Override
    public boolean hasResultSet() {
        return resultSet != null && !resultSet.isEmpty();
    }

    @Override
    public boolean isOrdered() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderedQueryResult that = (OrderedQueryResult) o;

        // A null list and an empty list count as equal. The completeness flag is not part of
        // equality.
        return hasResultSet() ? resultSet.equals(that.resultSet) : !that.hasResultSet();
    }

    @Override
    public int hashCode() {
        // Both null and empty lists hash to 0, which keeps this consistent with equals.
        return hasResultSet() ? resultSet.hashCode() : 0;
    }

    @Override
    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }
}
