/*
 * Keeps an ordered result list for a $nearSphere query up to date as objects change, reporting how
 * each change moves an object within that list. For each change it asks the wrapped query whether
 * the document matches and looks up the object's earlier position by its app-specific id. It then
 * inserts, repositions or removes a Sortable, and passes the old and new indices to
 * generateMatches. The result list is created with a hard limit of Integer.MAX_VALUE.
 */
package zenmevan.filtering.mongodb.fast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.events.ObjectUpdate;
import info.quavilor.events.pubsub.query.ServerStreamingQuery;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EfficientNearSphereQuery extends EfficientOrderByQuery {
    private static final Logger LOG = LoggerFactory.getLogger(EfficientNearSphereQuery.class);


    /**
     * When order is maintained, this sets an empty list of entailed matches and an
     * OrderedMaintainableResult built with the sort keys and no practical size cap.
     */
    public EfficientNearSphereQuery(ServerStreamingQuery query, EfficientQuery efficientQuery,
                                    boolean maintainsOrder, JsonParser parser, PredicateCache predicateCache, DocumentExtractor valueCache) throws IllegalAccessException {
        super(query, efficientQuery, maintainsOrder, parser, predicateCache, valueCache);
        this.maintainsOrder = maintainsOrder;
        if (this.maintainsOrder) {
            entailedMatches = new LinkedList<>();
            int hardlimit = Integer.MAX_VALUE;
            result = new OrderedMaintainableResult(query, sortKeys, hardlimit, parser, valueCache);
        }
    }

    @Override
    public boolean matches(final JsonObject document, final ObjectUpdate change) {
        // An inactive query matches nothing and leaves the result list unchanged.
        if (!isActive()) {
            return false;
        }
        final boolean isMatch = query.matches(document, change);
        // Without order maintenance only the wrapped query's answer matters.
        if (!maintainsOrder) {
            return isMatch;
        }
        int indexNow = -1;
        final int indexBefore = result.findIndex(change.getObject().getAppSpecificId());
        Sortable objectBefore= result.getSortableByIndex(indexBefore);
        if (isMatch) {
            final Sortable objectNow = result.createSortable(document, change);
            if (indexBefore > -1) {
                final int comparator = objectNow.compareTo(objectBefore);
                // answer already contained object; find its current position in the result
                indexNow = comparator == 0 ? indexBefore : result.findNewPosition(objectNow);
                // Only a newer version replaces the stored entry; an equal or older version leaves
                // the list untouched and reports the old index as the new one.
                if (objectNow.getObject().getVersion() > objectBefore.getObject().getVersion()) {
                    // need to switch the current object in the result list
                    result.switchByIndex(indexBefore, indexNow, objectNow);
                    // When the new Sortable compares greater than the old one, indexNow is reduced
                    // by one after the switch.
                    if (comparator > 0) {
                        indexNow--;
                    }
                } else {
                    indexNow = indexBefore;
                }
            } else {
                indexNow = result.findNewPosition(objectNow);
                result.add(indexNow, objectNow);
            }
        } else if (indexBefore > -1) {
            // An object that no longer matches is removed, and indexNow stays -1.
            result.removeByIndex(indexBefore);
        }
        generateMatches(change, indexBefore, indexNow, objectBefore == null ? null : objectBefore.getObject());
        return isMatch;
    }

    @Override
    public boolean isNearSphereGeo() {
        // Always true, whatever the filter contains.
        return true;
    }
}
