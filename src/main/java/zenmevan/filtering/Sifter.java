package zenmevan.filtering;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds a plain match and a mismatch on top of the complex match; null for the query collection
 * means all held queries.
 */
public interface Sifter extends ComplexSifter {


    /**
     * Returns the queries that possibly could have matched before (updates and deletes).
     * @param change     the change to be matched
     * @param queries   the query states that has to be considered
     * @return the queries that possibly matched before, or null if there are none
     */
    public Set<ServerStreamingQuery> simpleMismatch(ObjectUpdate change, Collection<ServerStreamingQuery> queries);

    /**
     * Returns the all queries that would match the given object (insert, update) and that were not matched
     * before (only update)
     *
     * @param change     the change to be matched
     * @param queries    the query states that has to be considered
     * @return the queries the change matches
     */
    public Set<ServerStreamingQuery> match(ObjectUpdate change, Collection<ServerStreamingQuery> queries);

    public default Set<ServerStreamingQuery> match(ObjectUpdate change) {
        return match(change, null);
    }

    public default Set<ServerStreamingQuery> simpleMismatch(ObjectUpdate change) {
        return simpleMismatch(change, null);
    }


    /**
     * Returns null, not an empty map, when no change has a mismatch. Only changes with a non-null
     * result get an entry.
     */
    public default Map<ObjectUpdate, Set<ServerStreamingQuery>> simpleMismatch(List<ObjectUpdate> batch) {
        Map<ObjectUpdate, Set<ServerStreamingQuery>> result = null;
        for (ObjectUpdate change : batch) {
            Set<ServerStreamingQuery> mismatches = simpleMismatch(change);
            if (mismatches != null) {
                if (result == null) result = new HashMap<>();
                result.put(change, mismatches);
            }
        }
        return result;
    }

    /**
     * Same null-on-empty rule as the mismatch batch above.
     */
    public default Map<ObjectUpdate, Set<ServerStreamingQuery>> match(List<ObjectUpdate> batch) {
        Map<ObjectUpdate, Set<ServerStreamingQuery>> result = null;
        for (ObjectUpdate change : batch) {
            Set<ServerStreamingQuery> matches = match(change);
            if (matches != null) {
                if (result == null) result = new HashMap<>();
                result.put(change, matches);
            }
        }
        return result;
    }

    public boolean contains(ServerStreamingQuery query);

    public Map<ServerStreamingQuery, Map<String, SimpleDBObject>> getResults();
}
