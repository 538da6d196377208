/*
 * Wraps another EfficientQuery for a sorted, paged streaming query, so that a document matches
 * only if the wrapped query accepts it and a limit clause admits it. The limit clause is built
 * once in the constructor from the sort keys and the last object of the query's current result. It
 * admits documents that sort before that object, or equal to it on every key.
 * compliesWithStructure and element matching go straight to the wrapped query without the limit
 * check.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.predicate.AbstractPredicate;
import zenmevan.filtering.mongodb.fast.predicate.And;
import zenmevan.filtering.mongodb.fast.predicate.Or;
import zenmevan.filtering.mongodb.fast.predicate.Predicate;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import info.quavilor.events.SimpleDBObject;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.util.JSONSortConverter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EfficientOrderByFilterQuery extends EfficientQuery {

    protected int offset;
    /**
     * Requested limit plus a margin, or Integer.MAX_VALUE when there is no limit or withLimit is
     * false.
     */
    protected int limit;
    protected EfficientQuery query;
    protected PredicateCache predicateCache;
    protected DocumentExtractor valueCache;
    protected AbstractPredicate limitClause;
    /**
     * Ordered map from a sort field path to its ascending flag, taken from the sort that includes
     * the ID.
     */
    protected LinkedHashMap<List<String>, Boolean> sortKeys;

    public EfficientOrderByFilterQuery(ServerStreamingQuery query, EfficientQuery efficientQuery, JsonParser parser, PredicateCache predicateCache, DocumentExtractor valueCache) throws IllegalAccessException {
        this(query, efficientQuery, parser, predicateCache, valueCache, true);
    }

    /**
     * withLimit false forces limit to Integer.MAX_VALUE, which in turn makes the limit clause
     * Predicate.TRUE.
     */
    protected EfficientOrderByFilterQuery(ServerStreamingQuery query, EfficientQuery efficientQuery, JsonParser parser, PredicateCache predicateCache, DocumentExtractor valueCache, boolean withLimit) throws IllegalAccessException {
        super(query);
        this.sortKeys = JSONSortConverter.extractSortAttributeMap(query.getSortWithID(), parser);
        super.streamingQuery = query;
        this.predicateCache = predicateCache;
        this.valueCache = valueCache;
        this.query = efficientQuery;
        // negative offsets are treated as 0
        offset = Math.max(0, query.getOffset());
        // keep 100 extra results beyond the requested limit
        limit = (!withLimit || query.getLimit() <= 0) ? Integer.MAX_VALUE : query.getLimit() + 100;
        // Must come after limit is assigned, because createLimitPredicate reads it.
        limitClause = createLimitPredicate(query, parser);
    }

    /**
     * Predicate.TRUE when there is no limit, no result, no last object or no JSON for it.
     */
    protected AbstractPredicate createLimitPredicate(ServerStreamingQuery streamingQuery, JsonParser parser) {
        final SimpleDBObject limitObject = streamingQuery.getResult() != null ? streamingQuery.getResult().getLastObject() : null;
        if (this.limit != Integer.MAX_VALUE && limitObject != null && limitObject.getJson() != null) {
            return createLimitPredicate(limitObject.getJson(), parser);
        } else {
            return Predicate.TRUE;
        }
    }
    
    /**
     * Builds a lexicographic "not after the last object" test. For each sort key the branch added
     * to the Or pairs the equality predicates collected so far with $lt on that key ($gt when
     * descending). After the loop, one more branch holds the collected equalities, so the last
     * object itself passes. A missing sort value is compared as TypedValue.NULL, and an empty sort
     * map gives Predicate.TRUE.
     */
    protected AbstractPredicate createLimitPredicate(String json, JsonParser parser) {
        final Or or = new Or();
        final JsonReader reader = new JsonReader( new StringReader(json));
        final JsonObject objectJson = (JsonObject) parser.parse(reader);
        final List<AbstractPredicate> allSoFar = new ArrayList<>(sortKeys.size());
        Predicate isEqual;
        Predicate isMatch;
        for (Map.Entry<List<String>, Boolean> entry : sortKeys.entrySet()) {
            List<String> keys = entry.getKey();
            boolean ascending = entry.getValue();
            TypedValue value = DocumentExtractor.getTypedValue(objectJson, keys);
            if (value == null) {
                value = TypedValue.NULL;
            }
            isMatch = predicateCache.getPredicate(keys, ascending ? "$lt" : "$gt", value, this);
            isEqual = predicateCache.getPredicate(keys, "$eq", value, this);
            // The first key needs no preceding equalities, so its comparison goes into the Or on
            // its own.
            if (allSoFar.isEmpty()) {
                or.add(isMatch);
            } else {
                or.add(new And(allSoFar, isMatch));
            }
            allSoFar.add(isEqual);
        }
        if (!allSoFar.isEmpty()) {
            or.add(new And(allSoFar));
        }
        return or.isEmpty() ? Predicate.TRUE : or;
    }

    @Override
    public boolean compliesWithStructure(JsonObject document) {
        return query.compliesWithStructure(document);
    }

    @Override
    public boolean matches(JsonObject document) {
        // The limit clause is evaluated only after the wrapped query accepts the document.
        return query.matches(document) && notBeyondLimit(document);
    }

    public boolean notBeyondLimit(JsonObject document) {
        return limitClause.match(valueCache, document);
    }

    @Override
    public boolean matches(final JsonElement element) {
        // Element matching uses only the wrapped query; the limit clause applies to whole
        // documents.
        return query.matches(element);
    }
}
