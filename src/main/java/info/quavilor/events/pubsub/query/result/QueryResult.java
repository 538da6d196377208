/*
 * Contract for a query result: implementations supply their collection and ordering, while the
 * defaults hold no last object, never report completion, and add items straight into
 * getResultSet().
 */
package info.quavilor.events.pubsub.query.result;

import info.quavilor.events.SimpleDBObject;

import java.util.Collection;

public interface QueryResult {

    Collection<SimpleDBObject> getResultSet();

    boolean hasResultSet();

    boolean isOrdered();

    // helpers
    default SimpleDBObject getLastObject() {
        return null;
    }

    default void setLastObject(SimpleDBObject lastObject) {
    }

    default boolean isComplete() {
        return false;
    }

    default boolean add(SimpleDBObject item) {
        return getResultSet().add(item);
    }

}
