/*
 * Keeps registered streaming queries, compiles each into an EfficientQuery, and tests parsed
 * change documents against them. Queries are indexed by app-specific bucket for lookup during
 * matching, by query for the compiled matcher, and, for those needing order maintenance, in a
 * separate map that postprocess walks. Failures found while matching or postprocessing are
 * recorded with a reason in deactivatedQueries; postprocess then turns each recorded entry into a
 * match entry and removes the query. initialise must run before add, remove or complexMatch,
 * because it creates the maps, caches and parser they all use.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.ComplexSifter;
import zenmevan.filtering.mongodb.fast.exceptions.OrderMaintenanceException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.ServerObjectMatch;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ComplexSifter} based on the Gson JSON library.
 *
 */
public class SiftJava implements ComplexSifter {

    private static final Logger LOG = LoggerFactory.getLogger(SiftJava.class);

    /**
     * Keyed by app-specific bucket; remove drops a bucket's set once it is empty, so a present key
     * always has at least one query.
     */
    private Map<String, Set<ServerStreamingQuery>> streamingQueries;
    /**
     * Compiled matcher for each active query; isEmpty and getCurrentResult read this map.
     */
    private Map<ServerStreamingQuery, EfficientQuery> efficientQueries;
    /**
     * Queries waiting to be deactivated, each with its reason; postprocess drains this map and
     * swaps in a fresh one.
     */
    private Map<ServerStreamingQuery, ServerObjectMatch> deactivatedQueries;
    /**
     * Subset of efficientQueries whose query needs order maintenance; only these take part in
     * postprocess.
     */
    private Map<ServerStreamingQuery, EfficientQuery> postprocessing;
    private transient DocumentExtractor valueCache;
    private transient PredicateCache predicateCache;
    private transient JsonParser parser;
    /**
     * Passed to createEfficientQuery on add; isSupported always compiles with order maintenance on
     * instead.
     */
    private boolean maintainsOrder;

    /**
     * Constructs a new sifter.
     * @param initialise flag indicating if the sifter should initialize on construction or not
     * @param maintainsOrder flag indicating if the sifter should maintain result order
     */
    public SiftJava(boolean initialise, boolean maintainsOrder) {
        this.maintainsOrder = maintainsOrder;
        // With false, every map, cache and the parser stay null until initialise is called.
        if (initialise) {
            initialise();
        }
    }

    /**
     * Constructs a new sifter that maintains result order.
     */
    public SiftJava() {
        this(true, true);
    }

    /**
     * Constructs a new sifter with order maintenance enabled.
     * @param initialise flag indicating if the sifter should initialize on construction or not
     */
    public SiftJava(boolean initialise) {
        this(initialise, true);
    }

    @Override
    public boolean initialise() {
        // Both caches are replaced on every call, even when re-initialising.
        predicateCache = new PredicateCache();
        valueCache = new DocumentExtractor();

        // The parser doubles as a marker that the maps exist; on later calls they are cleared in
        // place, so the map returned earlier by getQueries stays the live one.
        if (parser == null) {
            parser = new JsonParser();
            efficientQueries = new HashMap<>();
            streamingQueries = new HashMap<>();
            postprocessing = new HashMap<>();
            deactivatedQueries = new HashMap<>();
        } else {
            efficientQueries.clear();
            streamingQueries.clear();
            postprocessing.clear();
            deactivatedQueries.clear();
        }

        return true;
    }

    @Override
    public boolean add(ServerStreamingQuery query) {
        try {
            // Throws if the query string cannot be parsed even after repair; the catch below
            // handles that case.
            EfficientQuery efficientQuery = createEfficientQuery(query, maintainsOrder);

            //the query may already be inactive after construction
            if (efficientQuery.isActive()) {
                // The bucket set is created lazily, on the first active query for that bucket.
                Set<ServerStreamingQuery> queries = streamingQueries.get(query.getAppSpecificBucket());
                if (queries == null) {
                    queries = new HashSet<>();
                    streamingQueries.put(query.getAppSpecificBucket(), queries);
                }

                efficientQueries.put(query, efficientQuery);

                //setup a mapping for the queries that require processing for order maintenance
                if (query.needsOrderMaintenance()) {
                    postprocessing.put(query, efficientQuery);
                }

                queries.add(query);
                return true;
            } else {
                deactivatedQueries.put(query, ServerObjectMatch.errorAddingQuery());
            }
        } catch (Exception e) {
            LOG.warn("Query could not be activated!", e);
            deactivatedQueries.put(query, ServerObjectMatch.errorAddingQuery());
        }

        //we encountered an issue, so remove all additions
        if (deactivatedQueries.containsKey(query)) {
            remove(query);
        }

        return false;
    }

    public boolean isSupported(ServerStreamingQuery query) {
        try {
            // Clears both shared caches before a trial compilation; the compiled query is
            // discarded and any exception means the query is reported unsupported.
            valueCache.clear();
            predicateCache.clear();
            createEfficientQuery(query, true);
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Builds a filter from the parsed query (null when the query string is empty JSON), then wraps
     * it: order-by/limit/offset queries become an EfficientOrderByQuery when they need order
     * maintenance, else an EfficientOrderByFilterQuery; other queries become an
     * EfficientNearSphereQuery only when the filter reports a near-sphere geo query.
     */
    private EfficientQuery createEfficientQuery(
            ServerStreamingQuery query, boolean maintainsOrder) throws IOException, IllegalAccessException {
        String queryString = query.getQuery();

        JsonObject jsonQuery = null;
        if (!ServerStreamingQuery.isEmptyJSON(queryString)) {
            try {
                jsonQuery = parseQuery(queryString);
            } catch (JsonParseException e) {
                // Strict parsing failed, so retry once on the repaired string; a second failure is
                // logged and rethrown to the caller.
                try {
                    String repairedQueryString = fixJSON(queryString);
                    jsonQuery = parseQuery(repairedQueryString);
                } catch (Exception e2) {
                    //if that does not work we give up!
                    LOG.warn("Query string could not be parsed ({})!", queryString, e2);
                    throw e2;
                }
            }
        }

        EfficientQuery efficientQuery = new EfficientFilterQuery(query, jsonQuery, predicateCache, valueCache);

        if (query.isOrderByLimitOffset()) {
            if (query.needsOrderMaintenance()) {
                efficientQuery = new EfficientOrderByQuery(
                        query, efficientQuery, maintainsOrder, parser, predicateCache, valueCache);
            } else {
                efficientQuery = new EfficientOrderByFilterQuery(query, efficientQuery, parser, predicateCache,
                                                                 valueCache);
            }
        } else if (efficientQuery.isNearSphereGeo()) {
            efficientQuery = new EfficientNearSphereQuery(
                    query, efficientQuery, maintainsOrder, parser, predicateCache, valueCache);
        }

        return efficientQuery;
    }

    /**
     * The cast means valid JSON that is not an object throws ClassCastException instead of
     * JsonParseException, so it skips the repair path and fails the add directly.
     */
    private JsonObject parseQuery(String queryString) {
        JsonReader reader = new JsonReader(new StringReader(queryString));
        //strict parsing; malformed queries are repaired by fixJSON
        reader.setLenient(false);
        return (JsonObject) parser.parse(reader);
    }

    //this method makes the query string parseable as valid JSON
    //(it rewrites each $regex expression as a quoted string plus $options and ignores the rest)
    private String fixJSON(String queryString) {

        int idx_REGEX = -1;
        while ((idx_REGEX = queryString.indexOf("$regex", idx_REGEX + 1)) != -1) {
            //find ONE regex
            int idx_colon = queryString.indexOf(":", idx_REGEX);

            //continue to expression start
            int idx_exprStart = idx_colon;
            char delimiter;
            // Skips from the colon to the first quote or slash; that character becomes the
            // delimiter the expression must end with.
            while ((delimiter = queryString.charAt(idx_exprStart)) != '\''
                    && delimiter != '"' && delimiter != '/') {
                idx_exprStart++;
            }
            idx_exprStart++;

            //the expression starts right after the delimiter, look for where it ends
            int idx_exprEnd = idx_exprStart;
            while (queryString.charAt(idx_exprEnd) != delimiter) {
                // A backslash and the character after it are both skipped, so in ab\/c the escaped
                // slash does not end the expression.
                while (queryString.charAt(idx_exprEnd) == '\\') {
                    idx_exprEnd++;
                }
                idx_exprEnd++;
            }
            //now we have the end of the expression
            String expr = idx_exprEnd > idx_exprStart ? queryString.substring(idx_exprStart, idx_exprEnd) : "";

            int idx_optionsStart = idx_exprEnd + 1;
            int idx_optionsEnd = idx_optionsStart;
            //check for options individually
            List<Character> options = Arrays.asList('i', 's', 'm', 'x');
            // Collects the run of option letters directly after the closing delimiter, e.g. "i" in
            // /x/im... gives "im".
            while (options.contains(queryString.charAt(idx_optionsEnd))) {
                idx_optionsEnd++;
            }

            String opt = idx_optionsEnd - idx_optionsStart > 0
                    ? ", \"$options\": \"" + queryString.substring(idx_optionsStart, idx_optionsEnd) + "\""
                    : "";

            // Keeps everything up to and including the colon, inserts the quoted expression and
            // any $options pair, and resumes after the last option letter.
            queryString = queryString.substring(0, idx_colon + 1)
                    + " " + "\"" + expr + "\""
                    + opt
                    + queryString.substring(idx_optionsEnd);
        }

        return queryString;

    }

    @Override
    public boolean remove(ServerStreamingQuery query) {
        // True only when the query sat in its bucket set; only then are its compiled matcher,
        // postprocessing entry and predicate cache entries dropped.
        boolean wasPresent = false;

        //remove that query from the set it was in
        //if after removal the set is empty we remove that entry
        Set<ServerStreamingQuery> queries = streamingQueries.get(query.getAppSpecificBucket());
        if (queries != null) {
            wasPresent = queries.remove(query);
            if (queries.isEmpty()) {
                streamingQueries.remove(query.getAppSpecificBucket());
            }
        }

        if (wasPresent) {
            EfficientQuery efficientQuery = efficientQueries.remove(query);
            postprocessing.remove(query);
            predicateCache.remove(efficientQuery);
        }

        // Runs whether or not the query was registered, so pending deactivations are discarded
        // too.
        deactivatedQueries.remove(query);

        return wasPresent;
    }

    @Override
    public Set<ServerStreamingQuery> complexMatch(
            ObjectUpdate change, Collection<ServerStreamingQuery> relevantQueries) {
        // Returns null when the change's bucket has no registered queries, even if relevantQueries
        // is given, since that check comes first.
        Collection<ServerStreamingQuery> queries = streamingQueries.get(change.getAppSpecificBucket());
        if (queries == null) {
            return null;
        }

        if (relevantQueries != null) {
            queries = relevantQueries;
        }

        JsonObject document;
        try {
            // A document that fails to parse is logged and rethrown, unlike a failure inside a
            // single query's match.
            document = (JsonObject) parser.parse(change.getObject().getJson());
        } catch (JsonSyntaxException e) {
            LOG.warn("Should be impossible: malformed JSON document on change operation: {}", change);
            throw e;
        } catch (Exception e) {
            LOG.warn("Change operation could not be parsed: {}", change);
            throw e;
        }

        // Created lazily, so null is also returned when no query matched.
        Set<ServerStreamingQuery> result = null;
        for (ServerStreamingQuery query : queries) {
            if (query.needsProcessing(change, false)) {
                EfficientQuery efficientQuery = efficientQueries.get(query);

                // Queries without a compiled matcher are skipped.
                if (efficientQuery != null) {
                    try {
                        if (efficientQuery.matches(document, change)) {
                            if (result == null) {
                                result = new HashSet<>();
                            }
                            result.add(query);
                        }
                    } catch (Exception e) {
                        //whatever exception occurred, mark the query for deactivation
                        if (deactivatedQueries == null) {
                            deactivatedQueries = new HashMap<>();
                        }
                        deactivatedQueries.put(query, ServerObjectMatch.errorAddingQuery());
                    }
                }
            }
        }

        return result;
    }

    public boolean isEmpty() {
        return efficientQueries.isEmpty();
    }

    @Override
    public Map<String, Set<ServerStreamingQuery>> getQueries() {
        return streamingQueries;
    }

    @Override
    public void removeAllQueries() {
        streamingQueries.clear();
        efficientQueries.clear();
        postprocessing.clear();
        deactivatedQueries.clear();
        predicateCache.clear();
        valueCache.clear();
    }

    @Override
    public Map<ServerStreamingQuery, List<ServerObjectMatch>> postprocess(
            Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches, ObjectUpdate change) {

        //if there are no matches then there is nothing to do except removing deactivated queries
        if (matchesAndMismatches != null && !postprocessing.isEmpty()) {
            // Each order-maintaining query receives the map returned by the previous one, so their
            // changes are chained in iteration order.
            for (Map.Entry<ServerStreamingQuery, EfficientQuery> entry : postprocessing.entrySet()) {
                ServerStreamingQuery streamingQuery = entry.getKey();
                EfficientQuery efficientQuery = entry.getValue();
                try {
                    matchesAndMismatches = efficientQuery.postprocess(matchesAndMismatches, change);
                } catch (OrderMaintenanceException e) {
                    deactivatedQueries.put(streamingQuery, ServerObjectMatch.errorOutOfSlack(change));
                    LOG.debug("Cannot maintain order any longer: out of slack!\nMatch: {}\nQuery: {}",
                              matchesAndMismatches, streamingQuery, e);
                } catch (Exception e) {
                    deactivatedQueries.put(streamingQuery, ServerObjectMatch.errorAddingQuery());
                    LOG.debug("Unexpected exception on postprocessing!\nMatch: {}\nQuery: {}",
                              matchesAndMismatches, streamingQuery, e);
                }

                // A query that went inactive during postprocessing without a recorded error still
                // gets a generic reason so it is removed below.
                if (!efficientQuery.isActive() && !deactivatedQueries.containsKey(streamingQuery)) {
                    //query was deactivated without deactivation reason
                    deactivatedQueries.put(streamingQuery, ServerObjectMatch.errorAddingQuery());
                }
            }
        }

        if (!deactivatedQueries.isEmpty()) {
            //deactivate all affected queries with reason
            //(specified in map)
            Map<ServerStreamingQuery, ServerObjectMatch> toBeRemoved = deactivatedQueries;
            deactivatedQueries = new HashMap<>();

            for (Map.Entry<ServerStreamingQuery, ServerObjectMatch> entry : toBeRemoved.entrySet()) {
                matchesAndMismatches = deactivate(matchesAndMismatches, entry.getKey(), entry.getValue(), change);
            }
        }

        return matchesAndMismatches;
    }

    @Override
    public Collection<SimpleDBObject> getCurrentResult(ServerStreamingQuery query) {
        EfficientQuery efficientQuery = efficientQueries.get(query);
        // Only an active EfficientOrderByQuery can report its current result; any other or unknown
        // query yields null.
        if (efficientQuery instanceof EfficientOrderByQuery) {
            EfficientOrderByQuery efficientOrderByQuery = (EfficientOrderByQuery) efficientQuery;
            //has to be an order maintaining query
            if (efficientOrderByQuery.isActive()) {
                return efficientOrderByQuery.getCurrentResult();
            }
        }
        return null;
    }

    /**
     * Appends the reason to the query's list, creating the map and list when absent, then
     * unregisters the query; callers must keep the returned map because it may be a new one.
     */
    private Map<ServerStreamingQuery, List<ServerObjectMatch>> deactivate(
            Map<ServerStreamingQuery, List<ServerObjectMatch>> matchesAndMismatches,
            ServerStreamingQuery streamingQuery, ServerObjectMatch reason, ObjectUpdate change) {
        if (matchesAndMismatches == null) {
            //lazy initialization
            matchesAndMismatches = new HashMap<>();
        }
        List<ServerObjectMatch> matchesForThisQuery = matchesAndMismatches.computeIfAbsent(streamingQuery,
                                                                                           x -> new LinkedList<>());
        matchesForThisQuery.add(reason);

        remove(streamingQuery);
        LOG.debug("Deactivating query {}", streamingQuery);
        return matchesAndMismatches;
    }
}
