/*
 * Tracks streaming queries per app-specific bucket and decides which of them a change affects.
 * Simple queries are stored and matched here; other queries go to the first delegate ComplexSifter
 * that accepts them, and matching, postprocessing and result lookup fan out to the delegates in
 * constructor order. Three maps stay aligned: allQueries holds every accepted query, split into
 * simpleQueries and complexQueries. initialise must run before any other call because it creates
 * these maps; the one-argument constructor runs it automatically.
 */
package zenmevan.filtering;

import info.quavilor.events.MatchType;
import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.Operation;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleSifter implements Sifter {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleSifter.class);
    /**
     * Union of simpleQueries and complexQueries, keyed by bucket; add and remove keep all three
     * maps in step and drop a bucket once its set is empty.
     */
    private Map<String, Set<ServerStreamingQuery>> allQueries;
    private Map<String, Set<ServerStreamingQuery>> complexQueries;
    private Map<String, Set<ServerStreamingQuery>> simpleQueries;
    /**
     * Per query, objects keyed by string; this class only reads it, in getCurrentResult, and
     * exposes it through getResults.
     */
    private Map<ServerStreamingQuery, Map<String, SimpleDBObject>> results;
    /**
     * Order matters: add, remove and getCurrentResult stop at the first delegate that answers.
     */
    private List<ComplexSifter> sifters;

    public SimpleSifter(ComplexSifter... sifters) {
        this(true, sifters);
    }

    /**
     * With initialise false the maps stay null, so every query method throws NullPointerException
     * until initialise is called. A null varargs array becomes an empty delegate list.
     */
    public SimpleSifter(boolean initialise, ComplexSifter... sifters) {
        if (sifters == null) {
            this.sifters = Collections.emptyList();
        }
        else {
            this.sifters = Arrays.asList(sifters);
        }
        if(initialise) initialise();
    }


    @Override
    public boolean initialise() {
        boolean success = true;
        allQueries = new HashMap<>();
        complexQueries = new HashMap<>();
        simpleQueries = new HashMap<>();
        results = new HashMap<>();
        for (ComplexSifter sifter : sifters) {
            // The && short-circuits: once a delegate fails, later delegates are not initialised.
            // With three delegates and the second returning false, the third is skipped.
            success = success && sifter.initialise();
        }

        return success;
    }

    /**
     * Appends to the incoming result, which may already hold complex matches, and allocates a set
     * only when needed, so it returns null if nothing matched and null was passed in.
     */
    public Set<ServerStreamingQuery> simpleMatch(Set<ServerStreamingQuery> result,
                                                 ObjectUpdate change, Collection<ServerStreamingQuery> queries) {

        if (change.getOperation() == Operation.insert || change.getOperation() == Operation.update) {

            for (ServerStreamingQuery query : simpleQueries.getOrDefault(change.getAppSpecificBucket(), Collections.emptySet())) {
                // && binds tighter than ||, so the last clause skips only queries lacking
                // match/all types and not stateful; a stateful query with just remove passes.
                // Non-root queries ignore non-public changes.
                if ((queries != null && !queries.contains(query)) ||
                    (!query.isRoot() && !change.isPublic()) ||
                    !(query.getMatchTypes().contains(MatchType.match) || query.getMatchTypes().contains(MatchType.all)) &&
                            !query.isStateful())
                        continue;

                if (!query.needsProcessing(change)) continue;
                if (result == null) result = new HashSet<>();

                result.add(query);
            }
        }
        return result;

    }

    @Override
    public Set<ServerStreamingQuery> simpleMismatch(ObjectUpdate change, Collection<ServerStreamingQuery> queries) {
        Set<ServerStreamingQuery> result = null;

        // Only deletes produce mismatches; inserts and updates return null. Unlike simpleMatch,
        // root and public flags are not checked.
        if (change.getOperation() == Operation.delete) {
            if (simpleQueries.containsKey(change.getAppSpecificBucket())) {
                for (ServerStreamingQuery query : simpleQueries.get(change.getAppSpecificBucket())) {
                    if ((queries == null || queries.contains(query)) &&
                        (query.getMatchTypes().contains(MatchType.remove) || query.getMatchTypes().contains(MatchType.all)
                                || query.isStateful()) &&
                            query.needsProcessing(change)) {

                        if (result == null) result = new HashSet<>();
                        result.add(query);
                    }
                }
            }
        }
        return result;
    }


    @Override
    public Set<ServerStreamingQuery> match(ObjectUpdate change, Collection<ServerStreamingQuery> queries) {
        // Complex matches come first; simple matches are then added into that same set object,
        // which may be the one a delegate returned.
        Set<ServerStreamingQuery> result = complexMatch(change, queries);
        result = simpleMatch(result, change, queries);
        return result;
    }

    @Override
    public Set<ServerStreamingQuery> complexMatch(ObjectUpdate change, Collection<ServerStreamingQuery> queries) {

        Set<ServerStreamingQuery> result = null;


        if (change.getOperation() == Operation.insert || change.getOperation() == Operation.update) {
            for (ComplexSifter sifter : sifters) {
                // With no filter, every delegate gets all complex queries of the change's bucket,
                // not only the ones it accepted. A caller filter is narrowed to the bucket and may
                // include simple queries.
                Set<ServerStreamingQuery> relevantQueries = queries == null ? complexQueries.get(change.getAppSpecificBucket()) :
                        queries.stream().filter((query) -> query.getAppSpecificBucket().equals(change.getAppSpecificBucket())).collect(Collectors.toSet());

                // Null only when no filter is given and the bucket has no complex queries; a
                // filtered set is never null.
                if (relevantQueries != null) {
                    Set<ServerStreamingQuery> complexMatches = sifter.complexMatch(change, relevantQueries);
                    if (result == null) {
                        // The first delegate's set, possibly null, becomes the result; later
                        // non-null matches are merged into it.
                        result = complexMatches;
                    } else {
                        if (complexMatches != null) {
                            result.addAll(complexMatches);
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean add(ServerStreamingQuery query) {
        boolean isAdded = false;
        if (!query.isSimple()) {
            // the first sifter that accepts the query handles it
            for (ComplexSifter sifter : sifters) {
                isAdded = sifter.add(query);
                if (isAdded) {
                    Set<ServerStreamingQuery> queries = complexQueries.get(query.getAppSpecificBucket());
                    if (queries == null) {
                        queries = new HashSet<>();
                        complexQueries.put(query.getAppSpecificBucket(), queries);
                    }
                    queries.add(query);
                    break;
                }
            }
        } else {
            Set<ServerStreamingQuery> queries = simpleQueries.get(query.getAppSpecificBucket());
            if (queries == null) {
                queries = new HashSet<>();
                simpleQueries.put(query.getAppSpecificBucket(), queries);
            }
            queries.add(query);
            // Simple queries are always accepted.
            isAdded = true;
        }

        if (isAdded) {
            Set<ServerStreamingQuery> queries = allQueries.get(query.getAppSpecificBucket());
            if (queries == null) {
                queries = new HashSet<>();
                allQueries.put(query.getAppSpecificBucket(), queries);
            }
            queries.add(query);
        } else {
            // A rejected query is not added to allQueries, so contains and countQueries ignore it.
            LOG.warn("Cannot handle query: {}", query);
        }

        return isAdded;
    }

    @Override
    public boolean remove(ServerStreamingQuery query) {
        boolean isRemoved = false;
        if (!query.isSimple()) {
            // Delegates are asked in order until one reports removal; only then are the bucket
            // maps updated.
            for (ComplexSifter sifter : sifters) {
                isRemoved = sifter.remove(query);
                if (isRemoved) {
                    Set<ServerStreamingQuery> queries = complexQueries.get(query.getAppSpecificBucket());
                    if (queries != null) {
                        queries.remove(query);
                        if (queries.isEmpty()) {
                            complexQueries.remove(query.getAppSpecificBucket());
                        }
                    }
                    break;
                }
            }
        } else {
            Set<ServerStreamingQuery> queries = simpleQueries.get(query.getAppSpecificBucket());
            if (queries != null) {
                queries.remove(query);
                if (queries.isEmpty()) {
                    simpleQueries.remove(query.getAppSpecificBucket());
                }

            }
            // Reported as removed even when the query was not stored.
            isRemoved = true;
        }
        if (isRemoved) {
            Set<ServerStreamingQuery> queries = allQueries.get(query.getAppSpecificBucket());
            if (queries != null) {
                queries.remove(query);
                if (queries.isEmpty()) {
                    allQueries.remove(query.getAppSpecificBucket());
                }
            }
        }


        return isRemoved;
    }

    @Override
    public Map<String, Set<ServerStreamingQuery>> getQueries() {
        // Returns the live map, which countQueries synchronizes on.
        return allQueries;
    }

    public Map<String, Set<ServerStreamingQuery>> getSimpleQueries() {
        return simpleQueries;
    }

    @Override
    public void removeAllQueries() {
        // The results map is left untouched.
        sifters.forEach(ComplexSifter::removeAllQueries);
        allQueries.clear();
        simpleQueries.clear();
        complexQueries.clear();
    }


    @Override
    public Map<ServerStreamingQuery, List<ServerObjectMatch>> postprocess(Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches, ObjectUpdate change) {
        for (ComplexSifter sifter : sifters) {
            // Each delegate receives the previous delegate's output, so later delegates see
            // earlier changes.
            matchesAndMismatches = sifter.postprocess(matchesAndMismatches, change);
        }

        return matchesAndMismatches;
    }

    @Override
    public boolean contains(ServerStreamingQuery query) {
        return allQueries.getOrDefault(query.getAppSpecificBucket(), Collections.emptySet()).contains(query);
    }

    @Override
    public Collection<SimpleDBObject> getCurrentResult(ServerStreamingQuery query) {
        Collection<SimpleDBObject> initialResult = null;

        // The first delegate returning a non-null collection supplies the result; if none does,
        // null is returned.
        if (query.isOrderByLimitOffset()) {
            for (ComplexSifter sifter : sifters) {
                initialResult = sifter.getCurrentResult(query);
                if (initialResult != null) {
                    break;
                }
            }
        } else {
            Map<String, SimpleDBObject> itemsByVersion = results.get(query);
            // A missing entry yields a new empty set; otherwise the live values view of the stored
            // map is returned.
            initialResult = itemsByVersion == null ? new HashSet<>() : itemsByVersion.values();
        }

        return initialResult;
    }

    @Override
    public Map<ServerStreamingQuery, Map<String, SimpleDBObject>> getResults() {
        return results;
    }
}
