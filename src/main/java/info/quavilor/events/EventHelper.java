/*
 * Converts stored objects into SimpleDBObject rows and packs them into the result of a streaming
 * query. setResult picks an unordered set or an ordered list from the query's
 * needsOrderMaintenance flag, fills it through createDBObject and stores it on the query. Both
 * createDBObject overloads serialise the object to JSON through the ConverterService and split the
 * "acl" member out as its own string. extractSortAttributeValues walks nested attribute paths of
 * an OObject and builds a JSON object of the values found.
 */
package info.quavilor.events;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.events.pubsub.query.ServerStreamingQuery;
import info.quavilor.events.pubsub.query.result.OrderedQueryResult;
import info.quavilor.events.pubsub.query.result.QueryResult;
import info.quavilor.events.pubsub.query.result.UnorderedQueryResult;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.rest.conversion.ConverterService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class EventHelper {
    public static boolean isPublic(OObject object) {
        return object.getAcl().getReadPermissions().isPublicAllowed();
    }

    /**
     * Always calls query.setResult, so the query holds the same QueryResult that is returned.
     */
    public static QueryResult setResult(String app, ServerStreamingQuery query, Collection<? extends VersionedRef> result, ConverterService converterService) {
        final QueryResult queryResult;

        if (!query.needsOrderMaintenance()) {
            if (result == null || result.isEmpty()) {
                queryResult = new UnorderedQueryResult();
            } else {
                queryResult = new UnorderedQueryResult(result.stream().map(obj -> createDBObject(app, obj, converterService)).collect(Collectors.toSet()));
            }
        } else {
            // A result counts as complete when fewer items came back than offset + limit + slack.
            // With offset 0, limit 10 and slack 5, 15 are requested: 12 returned means complete,
            // 15 means more may exist.
            final boolean isComplete = result != null && result.size() < (query.getOffset() + query.getLimit() + query.getSlack());
            final OrderedQueryResult r = result == null || result.isEmpty() ? new OrderedQueryResult() : new OrderedQueryResult(new ArrayList<>(result.size()), isComplete);
            final int numRequestedItems = query.getOffset() + query.getLimit() + query.getSlack();
            final int numReturnedItems = result == null ? 0 : result.size();
            // setComplete applies the same rule again, and a null result counts as 0 returned, so
            // it is complete whenever at least one item was requested.
            r.setComplete(numReturnedItems < numRequestedItems);
            queryResult = r;

            if (result != null && !result.isEmpty()) {
                // idxLimit is the index of the last item that falls inside the limit. With 12
                // items and limit 10 it is 9; with 4 items it is 3.
                int idxLimit = result.size() < query.getLimit() ? result.size() - 1 : query.getLimit() - 1;
                int idx = -1;
                for (final VersionedRef obj : result) {
                    ++idx;
                    SimpleDBObject dbo = createDBObject(app, obj, converterService);
                    queryResult.add(dbo);
                    // Items past idxLimit, the slack, are still added, but only the item at
                    // idxLimit becomes the last object.
                    if (idx == idxLimit) queryResult.setLastObject(dbo);
                }
            }
        }

        query.setResult(queryResult);
        return queryResult;
    }

    public static SimpleDBObject createDBObject(String app, VersionedRef object, ConverterService converterService) {
        // OObject instances go to the OObject overload, which converts through OObject.class
        // instead of VersionedRef.class.
        if (object instanceof OObject) return createDBObject(app, (OObject) object, converterService);

        final String id = object.getId().getKey();
        final String bucket = object.getBucket().getName();
        final Long version = object.getVersion().getAsLong();
        // The converter's output is cast to JsonObject, so any other JsonElement kind would throw
        // ClassCastException.
        final JsonObject objectJson = (JsonObject) converterService.toRepresentation(VersionedRef.class, JsonElement.class, object);
        final String acl = extractAcl(objectJson);
        final String objectString = objectJson.toString();

        return new DBObject(app, bucket, id, version, objectString, acl);
    }

    public static SimpleDBObject createDBObject(String app, OObject object, ConverterService converterService) {
        final JsonObject objectJson = (JsonObject) converterService.toRepresentation(OObject.class, JsonElement.class, object);
        final String acl = extractAcl(objectJson);
        final String objectString = objectJson.toString();

        final String key = object.getId().getKey();
        final String bucket = object.getBucket().getName();
        final Long version = object.getVersion().getAsLong();

        return new DBObject(app, bucket, key, version, objectString, acl);
    }

    public static String extractAcl(JsonObject object) {
        final JsonElement aclJson = object.get("acl");
        // A missing or JSON-null "acl" member yields the string "{}".
        return aclJson == null || aclJson.isJsonNull() ? "{}" : aclJson.toString();
    }

    /**
     * Each inner list is one key path, and paths that share a prefix merge. For
     * [["a","b"],["a","c"]] the output is {"a":{"b":…,"c":…}}.
     */
    protected static String extractSortAttributeValues(final OObject object, final List<List<String>> attributes) {
        final JsonObject json = new JsonObject();

        Objects.requireNonNull(object);
        Objects.requireNonNull(attributes);
        for (final List<String> keys : attributes) {
            appendValue(json, keys.iterator(), object);
        }

        return json.toString();
    }

    private static JsonElement appendValue(final JsonObject json, final Iterator<String> keyIterator, final Object source) {
        if (keyIterator.hasNext()) {
            final String key = keyIterator.next();
            // Every value on the path except the last is cast to OObject, so a path through a
            // non-OObject value throws ClassCastException.
            final OObject oObject = (OObject) source;

            // A key that is absent from the schema or has no value is skipped. That path then
            // leaves an empty object behind, e.g. {"a":{}} when "b" is missing.
            if (oObject.getClassSchema().hasField(key) && oObject.hasValue(key)) {
                final JsonElement existing = json.get(key);
                json.add(key, appendValue(existing != null && existing.isJsonObject() ? existing.getAsJsonObject() : new JsonObject(), keyIterator, oObject.getValue(key)));
            }

            return json;
        }

        // Once the path is used up, the value reached is serialised with a fresh Gson instance.
        return new Gson().toJsonTree(source);
    }
}
