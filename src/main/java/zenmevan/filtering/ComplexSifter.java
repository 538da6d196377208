package zenmevan.filtering;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for components that decide which streaming queries an object change affects, and that
 * hold the queries they have accepted.
 */
public interface ComplexSifter extends Serializable {

    /**
     * Must be called after construction to allow the initialisation of subclasses
     */
    public boolean initialise();


    /**
     * Returns the all queries that would match the given object (insert,
     * update) and that were not matched before (only update).
     *
     * @param change     the change to be matched
     * @param queries    the queries that have to be considered, or null for all
     * @return the queries the change matches
     */
    public Set<ServerStreamingQuery> complexMatch(ObjectUpdate change, Collection<ServerStreamingQuery> queries);

    /**
     * Passing null means every query this sifter holds is considered.
     */
    public default Set<ServerStreamingQuery> complexMatch(ObjectUpdate change) {
        return complexMatch(change, null);
    }


    public boolean add(ServerStreamingQuery query);

    public boolean remove(ServerStreamingQuery query);

    public Map<String, Set<ServerStreamingQuery>> getQueries();

    /**
     * Returns a map that contains for each change that occurred to an object the set of
     * queries this change matches or possibly still matches
     * @param  batch list of changes to be matched
     * @return the queries the given objects matches
     */
    public default Map<ObjectUpdate, Set<ServerStreamingQuery>> complexMatch(List<ObjectUpdate> batch) {
        // Stays null unless at least one change matched, so callers get null rather than an empty
        // map; changes whose match is null are left out.
        Map<ObjectUpdate, Set<ServerStreamingQuery>> result = null;
        for (ObjectUpdate change : batch) {
            Set<ServerStreamingQuery> complexMatches = complexMatch(change);
            if (complexMatches != null) {
                if (result == null) result = new HashMap<>();
                result.put(change, complexMatches);
            }
        }
        return result;
    }

    public void removeAllQueries();

    public default long countQueries() {
        Map<String, Set<ServerStreamingQuery>> queries = getQueries();

        if (queries == null) return 0;
        // Locks the returned map itself, so this only excludes writers that lock the same map. The
        // count is the sum of the set sizes across all keys.
        synchronized (queries) {
            return queries.isEmpty() ? 0 : queries.values().stream().mapToLong(Set::size).sum();
        }
    }

    /**
     * By default the map passes through unchanged.
     */
    public default Map<ServerStreamingQuery, List<ServerObjectMatch>> postprocess(Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches, ObjectUpdate change) {
        return matchesAndMismatches;
    }

    public Collection<SimpleDBObject> getCurrentResult(ServerStreamingQuery query);

}
