/*
 * Compiles a parsed JSON filter into a predicate tree and a map of expected key orders for
 * embedded objects, then checks documents against both. The constructor walks the filter
 * recursively. handleJsonObject turns each $-prefixed key into a predicate obtained from
 * PredicateCache. Each plain key extends the field path and recurses through handleJsonElement,
 * and both methods record paths through rememberStructure. An $elemMatch operand becomes a
 * separate nested EfficientFilterQuery whose nestLevel is the current path length. matches runs
 * compliesWithStructure first and then evaluates the compacted predicate tree with the shared
 * DocumentExtractor.
 */
package zenmevan.filtering.mongodb.fast;

import zenmevan.filtering.mongodb.fast.exceptions.SyntaxException;
import zenmevan.filtering.mongodb.fast.predicate.AbstractPredicate;
import zenmevan.filtering.mongodb.fast.predicate.And;
import zenmevan.filtering.mongodb.fast.predicate.LogicalPredicate;
import zenmevan.filtering.mongodb.fast.predicate.Nor;
import zenmevan.filtering.mongodb.fast.predicate.Not;
import zenmevan.filtering.mongodb.fast.predicate.Or;
import zenmevan.filtering.mongodb.fast.predicate.Predicate;
import zenmevan.filtering.mongodb.fast.values.RegexType;
import zenmevan.filtering.mongodb.fast.values.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles a MongoDB-style filter object into a predicate tree. It also builds a structure map
 * that requires embedded objects written out in full, outside $or and $nor, to have exactly the listed keys, in the
 * listed order.
 */
public class EfficientFilterQuery extends EfficientQuery {
    private static final Logger LOG = LoggerFactory.getLogger(EfficientFilterQuery.class);
    /**
     * Root of the compiled tree: Predicate.TRUE for a null query, otherwise the compacted form of
     * an And holding one entry per top-level member.
     */
    public final AbstractPredicate predicates;
    /**
     * Length of the enclosing field path when this query is an $elemMatch operand, 0 for a
     * top-level query; it gates $not, $elemMatch and $where, and is handed to element matching.
     */
    private final int nestLevel;
    /**
     * Starting field list joined with dots, e.g. ["a","b"] gives "a.b"; the public constructor
     * starts with an empty list, so it yields "", and a null query leaves it null.
     */
    private final String path;
    /**
     * Maps a path prefix to the keys met directly under it, in order; for {a: {b: 1, c: 2}} it
     * holds ["a"] -> ["b","c"], so field a must be an object with exactly keys b then c.
     */
    public final Map<List<String>, List<String>> structure = new HashMap<>();
    public final DocumentExtractor valueCache;
    /**
     * Set when a $nearSphere operator is compiled at any depth of this query, including inside
     * $not, $and, $or and $nor, but not inside a nested $elemMatch query.
     */
    private boolean isNearSphereGeo;

    public EfficientFilterQuery(ServerStreamingQuery streamingQuery, JsonObject query,
            PredicateCache predicateCache, DocumentExtractor valueCache) {
        // Top-level query: empty starting path and nestLevel 0.
        this(streamingQuery, query, predicateCache, valueCache, null, 0);
    }

    public EfficientFilterQuery(ServerStreamingQuery streamingQuery, JsonObject query,
            PredicateCache predicateCache, DocumentExtractor valueCache,
            List<String> field, int nestLevel) {
        super(streamingQuery);
        this.valueCache = valueCache;
        this.nestLevel = nestLevel;
        if (query == null)
        {
            predicates = Predicate.TRUE;
            path = null;
        } else {
            final LogicalPredicate predicates = new And();
            // A null field becomes an empty list so that recursion and the path join below both
            // have a list to work on.
            field = field == null ? new ArrayList<>() : field;
            handleJsonObject(field, query, predicateCache, predicates, true);
            this.predicates = predicates.compactRepresentation();
            final StringBuilder builder = new StringBuilder();
            for (int i = 0; i < field.size(); i++)
            {
                if (i > 0)
                {
                    builder.append('.');
                }
                builder.append(field.get(i));
            }
            path = builder.toString();
        }
    }

    /**
     * Compiles the operand of $not against the same field into its own And and wraps the compacted
     * result in Not, e.g. {a: {$not: {$gt: 5}}} gives Not(a $gt 5). A non-object operand is logged
     * and its ClassCastException rethrown.
     */
    private AbstractPredicate negate(final JsonElement predicate, final List<String> field, final PredicateCache predicateCache, final boolean rememberStructure) {
        final LogicalPredicate and = new And();
        try {
            handleJsonObject(field, (JsonObject) predicate, predicateCache, and, rememberStructure);
        }
        catch (final ClassCastException e){
            LOG.warn("Should be impossible: Casting failed! Expected JsonObject, but found {}{}", predicate, predicate == null ? "" : " (type: " + predicate.getClass() + ")");
            throw e;
        }
        return new Not(and.compactRepresentation());
    }

    /**
     * Keys are gathered first and removed afterwards because removing from a HashMap inside its
     * forEach would throw ConcurrentModificationException; entries with zero or one child key are
     * dropped.
     */
    private void cleanStructure() {
        final List<List<String>> temp = new LinkedList<>();
        structure.forEach((path, fields) -> {
            if (fields.size() < 2) {
                temp.add(path);
            }
        });
        temp.forEach(path -> structure.remove(path));
    }

    /**
     * Each member is handled in order: an operator key passes through three switches (expected
     * type, converted value, built predicate) and the predicate is added to predicates, while a
     * plain key extends the path and recurses. Structure is recorded for field at the end unless
     * rememberStructure was false or turned false by $exists.
     */
    private void handleJsonObject(List<String> field, final JsonObject json, final PredicateCache predicateCache,
                                  final LogicalPredicate predicates, boolean rememberStructure) {


        // An empty object such as {a: {}} is rejected instead of compiling to an empty And.
        if (json.entrySet().isEmpty()) {
            throw new SyntaxException("Forbidden: empty object (" + json.toString() + ")!");
        }

        for (final Map.Entry<String, JsonElement> member : json.entrySet()) {
            if (member.getKey().startsWith("$")) {
                final String operator = member.getKey();
                boolean skip = false;
                Type type = null;

                // First pass: decide which value type the operand must be read as.
                switch (operator) {

                    case "$all":
                    case "$in":
                    case "$and":
                    case "$or":
                    case "$nor":
                    case "$mod":
                        type = Type.TYPE_ARRAY;
                        break;
                    case "$elemMatch":
                    case "$not":
                        // $not and $elemMatch need a field: at the top level, or directly inside
                        // an $and, $or or $nor branch of a top-level query, the path is empty and
                        // nestLevel is 0, so they throw.
                        if (field.size() == 0 && nestLevel == 0) {
                            throw new SyntaxException("Forbidden: NOT operator without preceding field (" + json.toString() + ")!");
                        }
                        type = Type.TYPE_OBJECT;
                        break;
                    case "$size":
                        type = Type.TYPE_NUMBERS;
                        break;
                    case "$date":
                        type = Type.TYPE_DATE;
                        break;
                    case "$exists":
                        // The parameter is reassigned, so members after $exists in this object,
                        // and the closing rememberStructure call, record no structure.
                        rememberStructure = false;
                        type = DocumentExtractor.getType(member.getValue());
                        break;
                    case "$options":
                        // $options yields no predicate of its own; the $regex case passes the
                        // whole enclosing object to DocumentExtractor instead of only the member
                        // value.
                        skip = true;
                        break;
                    case "$regex":
                            type = Type.TYPE_REGEX;
                            break;
                    case "$where":
                        // $where is accepted only in a top-level query, never in a nested one.
                        if(nestLevel != 0) {
                            throw new SyntaxException("Forbidden: $where operator not allowed in $elemMatch or $all!");
                        }
                        type = Type.TYPE_OBJECT;
                        break;
                    case "$nearSphere":
                        type = Type.TYPE_OBJECT;
                        isNearSphereGeo = true;
                        break;
                    default:
                        type = DocumentExtractor.getType(member.getValue());
                }

                if (skip) {
                    continue;
                }

                // Second pass: convert the operand; logical operators and $elemMatch keep a null
                // value because their operands are compiled as sub-filters below.
                Object value = null;
                switch (operator) {
                    case "$and":
                    case "$or":
                    case "$nor":
                    case "$not":
                    case "$elemMatch":
                        break;
                    case "$size":
                        BigDecimal size;
                        try {
                            value = DocumentExtractor.getValue(type, member.getValue());
                            size = (BigDecimal) value;
                        } catch (final Exception e) {
                            // When numeric conversion fails, a symbol-typed operand is treated as
                            // size 0; any other type raises a SyntaxException.
                            type = DocumentExtractor.getType(member.getValue());
                            if (type == Type.TYPE_SYMBOL) {
                                value = new BigDecimal(0);
                                break;
                            }
                            throw new SyntaxException("Expected number or symbol, but found " + value + (value == null ? "" : " (type: " + value.getClass() + ")") + "!");
                        }
                        value = size;
                        // A whole number written with a scale is reduced to an integer: 3.0 minus
                        // 3 is zero, so the value becomes 3, while 2.5 becomes -1.
                        if (size.scale() > 0) {
                            final BigDecimal asLong = new BigDecimal(size.longValue());
                            // a size with a fractional part can never match, so it becomes -1
                            value = (size.subtract(asLong).compareTo(new BigDecimal(0)) == 0) ? asLong : new BigDecimal(-1);
                        }
                        break;
                    case "$regex":
                            value = DocumentExtractor.getValue(type, json);
                            break;
                    case "$date":
                                value = DocumentExtractor.getValue(type, json);
                                break;
                    default:
                         value = DocumentExtractor.getValue(type, member.getValue());
                        break;
                }


                AbstractPredicate predicate;
                // Third pass: build the predicate, reusing PredicateCache for leaf comparisons.
                switch (operator) {
                    case "$and":
                    case "$or":
                    case "$nor":
                        JsonArray predicateArray;
                        try {
                            predicateArray = (JsonArray) member.getValue();
                        }
                        catch (ClassCastException e){
                            LOG.warn("Should be impossible: Casting failed! Expected JsonArray, but found {}{}", member.getValue(), member.getValue() == null ? "" : " (type: " + member.getValue().getClass() + ")");
                            throw e;
                        }
                        final int numPredicates = predicateArray.size();
                        // An empty operand array such as {$or: []} is rejected.
                        if (numPredicates == 0) {
                            throw new SyntaxException("Forbidden: " + operator + " with no predicates!");
                        }

                        final LogicalPredicate logicalPredicate;
                        switch (operator) {
                            case "$and":
                                logicalPredicate = new And();
                                break;
                            case "$or":
                                logicalPredicate = new Or();
                                break;
                            case "$nor":
                                logicalPredicate = new Nor();
                                break;
                            default:
                                throw new RuntimeException("Expected AND, OR, NOR or NOT operator, but found " + operator);
                        }

                        for (final JsonElement e : predicateArray) {
                            // Each branch starts from an empty path, so its fields are addressed
                            // from the document root, and only $and branches keep recording
                            // structure; $or and $nor branches therefore never add key-order
                            // rules.
                            handleJsonObject(new ArrayList<>(), (JsonObject) e, predicateCache, logicalPredicate, rememberStructure && "$and".equals(operator));
                        }
                        predicate = logicalPredicate.compactRepresentation();
                        break;
                    case "$elemMatch":
                        final JsonObject p;
                        try {
                            p = (JsonObject) member.getValue();
                        }
                        catch (ClassCastException e){
                            LOG.warn("Should be impossible: Casting failed! Expected JsonObject, but found {}{}", member.getValue(), member.getValue() == null ? "" : " (type: " + member.getValue().getClass() + ")");
                            throw e;
                        }
                        // The operand is compiled as its own query with an empty path and
                        // nestLevel set to the current path length; it has its own structure map
                        // and is wrapped as the value of a cached $elemMatch predicate.
                        final EfficientQuery efficientQuery = new EfficientFilterQuery(null, p, predicateCache, valueCache, new ArrayList<>(), field.size());
                        predicate = predicateCache.getPredicate(field, operator, new TypedValue(type, efficientQuery), this);
                        break;
                    case "$not":
                        predicate = negate(member.getValue(), field, predicateCache, rememberStructure);
                        break;
                    case "$regex":
                        // The operand is converted to a Pattern again from the whole enclosing
                        // object and wrapped in RegexType.
                        value = DocumentExtractor.getValue(type, json);
                        predicate = predicateCache.getPredicate(field, operator, new RegexType(((Pattern)value)), this);
                        break;
                    default:
                        predicate = predicateCache.getPredicate(field, operator, new TypedValue(type, value), this);
                        break;

                }
                predicates.add(predicate);
            } else {
                final String key = member.getKey();
                final List<String> newField = new ArrayList<>(field);
                // A dotted key is split into path segments, so "b.c" under field a gives
                // ["a","b","c"].
                final boolean dotted = key.contains(".");
                if (!dotted) {
                    newField.add(key);
                } else {
                    for (final String k : key.split("\\.")) {
                        newField.add(k);
                    }
                }

                final And and = new And();
                // Only dotted keys take a snapshot of structure before recursing, so single-key
                // entries recorded earlier can be put back after cleanStructure.
                final Map<List<String>, List<String>> earlier = dotted ? new HashMap<>(structure) : null;
                handleJsonElement(newField, member.getValue(), predicateCache, and, rememberStructure);
                predicates.add(and.compactRepresentation());

                if (dotted) {
                    // A dotted key addresses one subfield, not a whole embedded object, so
                    // single-key structure entries are dropped; entries recorded before it are kept.
                    cleanStructure();
                    earlier.forEach(structure::putIfAbsent);
                }
            }
        }
        if (rememberStructure) {
            rememberStructure(field);
        }
    }


    /**
     * For each proper prefix of the path, the next segment is appended to that prefix's list
     * unless it equals the last one appended; ["a","b","c"] adds "b" under ["a"] and "c" under
     * ["a","b"], while a path of one segment records nothing.
     */
    private void rememberStructure(final List<String> newField) {
        if (newField.size() > 1) {

            for (int i = 1; i < newField.size(); i++) {
                final List<String> path = newField.subList(0, i);
                structure.computeIfAbsent(path, x -> new LinkedList<>());
                final String newHead = newField.get(i);
                final String currentHead = structure.get(path).isEmpty() ? null : structure.get(path).get(structure.get(path).size() - 1);
                if (!Objects.equals(currentHead, newHead)) {
                    structure.get(path).add(newHead);
                }
            }
        }
    }

    /**
     * Any non-object value (primitive, array or JSON null) becomes an $eq predicate of the value's
     * own type, and its full path is recorded.
     */
    private void handleJsonElement(final List<String> field, final JsonElement json, final PredicateCache predicateCache,
                                   final LogicalPredicate predicates, final boolean rememberStructure) {
        if (json instanceof JsonObject) {
            handleJsonObject(field, (JsonObject) json, predicateCache, predicates, rememberStructure);
        } else {
            final Type type = DocumentExtractor.getType(json);
            final Object value = DocumentExtractor.getValue(type, json);
            final Predicate predicate = predicateCache.getPredicate(field, "$eq", new TypedValue(type, value), this);
            predicates.add(predicate);
            if (rememberStructure) {
                rememberStructure(field);
            }
        }
    }

    /**
     * For each recorded prefix, walks down the document and returns false if a level is missing.
     * It then compares the embedded object's keys, in the order Gson returns them, with the
     * recorded list pair by pair and requires equal lengths. With ["a"] -> ["b","c"], {a: {c, b}}
     * and {a: {b, c, d}} both fail. A non-object on the path throws, and any exception yields
     * false.
     */
    @Override
    public boolean compliesWithStructure(final JsonObject document) {
        if (structure.isEmpty()) {
            return true;
        }
        try {
            for (final List<String> condition : structure.keySet()) {
                JsonElement substructure = document;
                for (int i = 0; i < condition.size(); i++) {
                    substructure = substructure.getAsJsonObject().get(condition.get(i));
                    if (substructure == null) {
                        return false;
                    }
                }
                final Iterator<String> expected = structure.get(condition).iterator();
                final Iterator<Map.Entry<String, JsonElement>> actual = substructure.getAsJsonObject().entrySet().iterator();
                while (actual.hasNext() && expected.hasNext()) {
                    if (!Objects.equals(expected.next(), actual.next().getKey())) {
                        return false;
                    }
                }
                if (actual.hasNext() || expected.hasNext()) {
                    return false;
                }
            }
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public boolean matches(final JsonObject document) {
        // The structure check runs first, so a document with the wrong key layout is rejected
        // before any predicate is evaluated.
        if (!compliesWithStructure(document)) {
            return false;
        }
        return predicates.match(valueCache, document);
    }

    @Override
    public boolean matches(final JsonElement element) {
        if (element instanceof JsonObject) {
            return matches((JsonObject) element);
        }
        // A non-object element, such as an array item tested by $elemMatch, skips the structure
        // check and is matched using nestLevel.
        return predicates.match(valueCache, element, true, nestLevel);
    }

    @Override
    public boolean isNearSphereGeo() {
        return isNearSphereGeo;
    }
}
